/*
 * Scales dimension resources by the user's font_size preference. The preference defaults to 1.0
 * and is read again from the default shared preferences on every call, so a changed setting
 * applies at once.
 */
package pdd.app.y2016.support;

import android.content.Context;
import android.preference.PreferenceManager;

public class FontScale {

    private static float fontScale;

    public static float getFontScale(Context context) {
        loadFontScale(context);
        return fontScale;
    }

    public static float getScaledDimension(Context context, int res) {
        loadFontScale(context);
        return context.getResources().getDimension(res) * fontScale;
    }

    public static int getScaledPixelSize(Context context, int res) {
        loadFontScale(context);
        // The cast truncates: a scaled size of 15.6 px becomes 15.
        return (int) (context.getResources().getDimension(res) * fontScale);
    }

    private static void loadFontScale(Context context) {
        fontScale = PreferenceManager.getDefaultSharedPreferences(context).getFloat("font_size", 1.0f);
    }

}
