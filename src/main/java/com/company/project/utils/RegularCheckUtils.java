package com.company.project.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Format checks for the install forms.
 */
public class RegularCheckUtils {

    /**
     * Anchored, so spaces or a +86 prefix fail.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * This checks only the shape, with the year starting 18, 19 or 20. Month and day are left to
     * the strict parse below.
     */
    private static final Pattern ID = Pattern.compile("^[1-9]\\d{5}(18|19|20)\\d{2}\\d{4}\\d{3}[0-9Xx]$");

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static final char[] ID_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * An 11-digit mainland mobile number: 1, then 3-9, then nine digits.
     */
    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && MOBILE.matcher(mobiles).matches();
    }

    /**
     * An 18-character resident ID number: 6-digit area code, a real birth date yyyyMMdd, a
     * 3-digit sequence and the GB 11643 check character (0-9 or X, either case).
     */
    public static boolean isLegalId(String id) {
        if (id == null || !ID.matcher(id).matches()) {
            return false;
        }
        SimpleDateFormat birth = new SimpleDateFormat("yyyyMMdd");
        // Strict, so a month of 13 or a day of 32 is refused instead of rolling over.
        birth.setLenient(false);
        try {
            birth.parse(id.substring(6, 14));
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Only the first 17 characters are weighted, and the pattern makes them all digits.
            // sum % 11 picks the check character; e.g. a remainder of 2 means 'X'.
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK_CODES[sum % 11];
    }
}
