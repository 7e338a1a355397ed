/*
 * Starts the given intent from the activity as it is, adding no flags or extras.
 */
package cyrobex.deamor.romanticas;

import android.app.Activity;
import android.content.Intent;

/** Starts the app's screens. */
public final class IntentLauncher {
	public static void start(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
