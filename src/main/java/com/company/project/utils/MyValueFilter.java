package com.company.project.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps a catch weight a plain decimal: digits, at most one point and two decimals. An edit that
 * would break this is dropped.
 */
public class MyValueFilter implements InputFilter {

    /**
     * The empty text and a lone "." also match, so the field can be cleared or start with a point.
     */
    private static final Pattern VALUE = Pattern.compile("^\\d*(\\.\\d{0,2})?$");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Checks the whole text as it would be after the edit, not just the typed characters; e.g.
        // "12.3" plus "45" would give "12.345" and is refused.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (VALUE.matcher(result).matches()) {
            return null;
        }
        // a deletion is always kept; an insertion that breaks the format is dropped
        return start == end ? null : "";
    }
}
