package com.company.project.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Bounds of today, yesterday, this week and last week for the track's quick ranges. Weeks run
 * Monday to Sunday; a day ends at 23:59:59.999.
 */
public class DateGetUtils {

    public static Date getDayBegin() {
        return dayBegin(0);
    }

    public static Date getDayEnd() {
        return dayEnd(0);
    }

    public static Date getBeginDayOfYesterday() {
        return dayBegin(-1);
    }

    public static Date getEndDayOfYesterDay() {
        return dayEnd(-1);
    }

    public static Date getBeginDayOfWeek() {
        return weekBegin(0).getTime();
    }

    public static Date getEndDayOfWeek() {
        Calendar c = weekBegin(0);
        c.add(Calendar.DAY_OF_MONTH, 7);
        // Next Monday 00:00 minus 1 ms gives Sunday 23:59:59.999.
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    public static Date getBeginDayOfLastWeek() {
        return weekBegin(-1).getTime();
    }

    public static Date getEndDayOfLastWeek() {
        Calendar c = weekBegin(-1);
        c.add(Calendar.DAY_OF_MONTH, 7);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    private static Date dayBegin(int dayOffset) {
        Calendar c = startOfToday();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return c.getTime();
    }

    private static Date dayEnd(int dayOffset) {
        Calendar c = startOfToday();
        // Start of the following day minus 1 ms, so the end stays within the same day.
        c.add(Calendar.DAY_OF_MONTH, dayOffset + 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /** Monday 00:00 of this week (weekOffset 0) or of an earlier one. */
    private static Calendar weekBegin(int weekOffset) {
        Calendar c = startOfToday();
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1; Sunday is the last day of a Monday-first week
        int daysSinceMonday = dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek - Calendar.MONDAY;
        // e.g. on a Wednesday DAY_OF_WEEK is 4; minus MONDAY (2) steps back 2 days. weekOffset -1
        // steps back 7 more.
        c.add(Calendar.DAY_OF_MONTH, -daysSinceMonday + 7 * weekOffset);
        return c;
    }

    private static Calendar startOfToday() {
        // Default time zone. add on DAY_OF_MONTH rolls months and years and keeps the time at
        // midnight.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
