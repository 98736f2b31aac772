/*
 * Tells whether a number is one of the system's own by its fixed leading digits; null is never a
 * system number.
 */
package com.lorlevo.app.util;

/**
 * System numbers are the calling system's own numbers, the ones under its 885512 prefix. Numbers
 * under the 88601615 prefix lead to contacts and are not system numbers.
 */
public class SystemNumberUtil {

    private static final String SYSTEM_PREFIX = "885512";

    public static boolean isSystemNumber(String number) {
        return number != null && number.startsWith(SYSTEM_PREFIX);
    }
}
