/*
 * Formats with Locale.US so digits and decimal separators do not follow the device language.
 */
package jp.co.ralsato.j2g.okinawa2go.j2g.util;

import java.util.Locale;

public class StringUtil {

    public static String format(final String s, final Object... args) {
        return String.format(Locale.US, s, args);
    }
}
