package cyrobex.deamor.romanticas;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base activity of the app's screens. onCreate sets the screen's layout through the
 * setContentView() hook, so a subclass finds its views right after super.onCreate.
 */
public abstract class AndromoActivity extends Activity {

	public static class NavigationHelper {
		/**
		 * Returns the first class in the activity's parent array that is another activity of
		 * this app, or null when there is none.
		 */
		public String getParentClassName(AndromoActivity activity) {
			// An entry naming this activity's own class is skipped, so a screen never returns
			// itself as its parent.
			for (String className : activity.getParentClassNamesArray()) {
				if (className.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					// Throws NameNotFoundException for a class not declared as an activity of this
					// package; the first declared entry wins, in array order.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					return className;
				} catch (PackageManager.NameNotFoundException ex) {
					// Not an activity of this app: look at the next one.
				}
			}
			return null;
		}

		/**
		 * Whether Up leads somewhere. The style names the app's navigation style; "material" is
		 * the only one, with Up in the action bar.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			return getParentClassName(activity) != null;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; called by onCreate. */
	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * False here, so Up stays hidden and the home item goes to super unless a subclass overrides
	 * this.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called when the banner ad is to be loaded again after the screen has been created. */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs right after super.onCreate and before getActionBar, so the layout is set before the
		// action bar is configured.
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			// Up shows only where there is a parent to go back to.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home && isParentReachable()) {
			// Back to the parent that is already in the task, rather than a new copy of it.
			Intent intent = new Intent().setClassName(this, new NavigationHelper().getParentClassName(this));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// Finished so that Back from the parent does not return here.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
