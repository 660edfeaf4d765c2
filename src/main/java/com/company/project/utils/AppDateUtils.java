package com.company.project.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date text in the app's patterns ("yyyy-MM-dd HH:mm:ss" for message times).
 */
public class AppDateUtils {

    /**
     * A new formatter each call, since SimpleDateFormat is not thread-safe. It uses the default
     * locale and time zone.
     */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * @throws ParseException when the text does not match the pattern
     */
    public static Date parse(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date);
    }

    /**
     * Year in the default time zone.
     */
    public static int getNowYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
