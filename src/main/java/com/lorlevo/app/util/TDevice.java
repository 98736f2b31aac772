/*
 * Reads two device facts without needing a Context: the default locale as a BCP 47 language tag,
 * and the navigation bar height from the framework's resources.
 */
package com.lorlevo.app.util;

import android.content.res.Resources;

import java.util.Locale;

public class TDevice {

    /**
     * The system language tag, e.g. "zh-TW" or "en-US".
     */
    public static String getSystemLang() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Height in pixels of the system navigation bar, 0 when the system declares none.
     */
    public static int getNavigationBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, which this maps to a height of 0.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
