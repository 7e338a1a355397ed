package cyrobex.deamor.romanticas;

import android.content.Context;

/** Tells which theme the app's screens use. */
public final class ThemeResolver {
	public static int getThemeId(Context context) {
		// The theme of the manifest's application element; 0 when none is set.
		return context.getApplicationInfo().theme;
	}
}
