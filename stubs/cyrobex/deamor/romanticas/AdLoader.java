package cyrobex.deamor.romanticas;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner ad service. No ad network is reached here, so the banner area stays
 * empty.
 */
public final class AdLoader {
	public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
	}
}
