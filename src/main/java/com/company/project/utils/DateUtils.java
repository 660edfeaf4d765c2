package com.company.project.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text for the report and search screens.
 */
public class DateUtils {

    /**
     * New formatter per call, with the default locale and time zone.
     */
    public static String dateToStrLong(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date getNowTime() {
        return new Date();
    }

    public static String getNowTime(String pattern) {
        return dateToStrLong(new Date(), pattern);
    }

    /**
     * Unlike {@link AppDateUtils#parse}, a text that does not match gives null instead of
     * throwing.
     */
    public static Date stToDate(String strDate, String pattern) {
        try {
            // Lenient by default, so an out-of-range day such as the 30th of February rolls into
            // March instead of giving null.
            return new SimpleDateFormat(pattern).parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
