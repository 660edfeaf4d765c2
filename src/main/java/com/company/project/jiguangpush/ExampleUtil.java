package com.company.project.jiguangpush;

/**
 * Text helpers of the push messages.
 */
public class ExampleUtil {

    /**
     * @return whether the text is null, empty or only blanks
     */
    public static boolean isEmpty(String s) {
        // trim drops every char up to U+0020, so tabs and newlines count as blank.
        return s == null || s.trim().length() == 0;
    }
}
