package com.cn.zenvalio.ntzy.hash;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The app's one day format, yyyy-MM-dd, and small date helpers.
 */
public class DateUtil {
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must be used from one thread at
     * a time.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Number of days in the month of the given date.
     */
    public static int getMaxDay(Date date) {
        // Uses the default time zone and calendar, e.g. 29 for a February in a leap year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String today() {
        return DATE_FORMAT.format(new Date());
    }

    /**
     * Joins a day and a time of day with one space, e.g. "2020-01-05 08:00-09:00".
     */
    public static String combineDateAndTime(String date, String time) {
        return date + " " + time;
    }
}
