/*
 * Calendar month with a title and a list of DayItem cells; the days list is stored and returned as
 * given, and neither class has logic beyond getters and setters.
 */
package com.cn.zenvalio.ntzy.models;

import java.util.List;

public class MonthItem {
    private String title;
    private List<DayItem> days;

    public List<DayItem> getDays() {
        return days;
    }

    public String getTitle() {
        return title;
    }

    public void setDays(List<DayItem> days) {
        this.days = days;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A single day cell; today marks the current day and type is an int whose values are set by
     * the caller.
     */
    public static class DayItem {
        /**
         * date and day are both plain strings set by the caller; nothing here parses or checks
         * them.
         */
        private String date;
        private String day;
        /**
         * Defaults to 0 until setType is called.
         */
        private int type;
        /**
         * Defaults to false until setToday is called.
         */
        private boolean today;

        public String getDate() {
            return date;
        }

        public String getDay() {
            return day;
        }

        public int getType() {
            return type;
        }

        public boolean isToday() {
            return today;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDay(String day) {
            this.day = day;
        }

        public void setToday(boolean today) {
            this.today = today;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
