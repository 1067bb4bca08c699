/*
 * Tests whether a string is null or has length zero; a string of only spaces does not count as
 * empty.
 */
package com.oracle.cie.common.util;

/**
 * String helpers.
 */
public class StringUtil
{
    /**
     * @return true when the string is null or has no characters
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
