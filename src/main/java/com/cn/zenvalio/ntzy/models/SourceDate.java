/*
 * Represents one selectable schedule day with its week-day label, a status, an integer flag and a
 * selection mark.
 */
package com.cn.zenvalio.ntzy.models;

import android.text.TextUtils;

public class SourceDate {

    private String date;
    private String weekDay;
    private boolean status;
    private int flag;

    private boolean choose;

    public String getDate() {
        if (date == null) date = "";
        return date;
    }

    public String getDay() {
        if (TextUtils.isEmpty(date)) return "";
        // Returns the last two characters of date; null or empty gives empty, while a
        // one-character value throws on substring.
        return date.substring(date.length()-2);
    }

    public int getFlag() {
        return flag;
    }

    public String getWeekDay() {
        // Null is replaced by the empty string and stored in the field.
        if (weekDay == null) weekDay = "";
        return weekDay;
    }

    public boolean isChoose() {
        return choose;
    }

    public boolean isStatus() {
        return status;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setWeekDay(String weekDay) {
        this.weekDay = weekDay;
    }
}
