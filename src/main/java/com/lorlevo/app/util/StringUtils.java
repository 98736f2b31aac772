/*
 * Small static text helpers: blank checks, turning seconds into a clock string, joining values,
 * and choosing between two string resources for the contact form by the showPage5 flag.
 */
package com.lorlevo.app.util;

import android.content.Context;

import com.ixrevia.app5512.R;

import java.util.Locale;

public class StringUtils {

    /**
     * True for null, "" and text of blanks only.
     */
    public static boolean isEmpty(String str) {
        // trim() removes leading and trailing characters up to and including space, so a string of
        // only tabs and spaces also counts as empty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * Seconds as mm:ss, or h:mm:ss from one hour on.
     */
    public static String postionToTime(int seconds) {
        // Negative input is clamped to 0 and gives "00:00". Example: 3725 gives h=1, m=2 and 3725
        // % 60 = 5, so "1:02:05"; 125 gives "02:05".
        int s = Math.max(0, seconds);
        int h = s / 3600;
        int m = s % 3600 / 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", m, s % 60);
    }

    public static String withPrefix(Object value, String prefix) {
        // Java string concatenation turns a null value into "null"; StringBuilder.append does the
        // same for null parts in concat.
        return prefix + value;
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    // The contact texts name the ladies only while the top-up page (page 5) is shown.
    public static String getContactNicknameHint(Context context, boolean showPage5) {
        return context.getString(showPage5 ? R.string.hint_nickname_with_lady : R.string.hint_nickname);
    }

    public static String getContactPhoneHint(Context context, boolean showPage5) {
        return context.getString(showPage5 ? R.string.hint_phone_with_lady : R.string.hint_phone);
    }

    public static String getNicknameTooLongError(Context context, boolean showPage5) {
        return context.getString(showPage5 ? R.string.nickname_too_long_with_lady : R.string.nickname_too_long);
    }

    public static String getNumberFormatError(Context context, boolean showPage5) {
        return context.getString(showPage5 ? R.string.number_must_be_4_digits_with_lady : R.string.number_must_be_4_digits);
    }
}
