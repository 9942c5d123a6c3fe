package com.seltetor.utils;

/**
 * Null-safe checks on text.
 */
public class StringUtils {

    public static final String EMPTY = "";

    /**
     * True for null or a text of length 0.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for null, empty, or a text of only whitespace.
     */
    public static boolean isBlank(CharSequence text) {
        // trim removes only characters up to U+0020, so a text made of other Unicode whitespace,
        // such as a no-break space, is not blank.
        return text == null || text.toString().trim().length() == 0;
    }
}
