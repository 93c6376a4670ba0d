/*
 * Wraps a Dialog anchored to the bottom of the screen at full width, listing two months of days in
 * a RecyclerView. setup creates the dialog, so it must run before show or dismiss. setup builds
 * the month list and hands it, with the date-status map and the listener, to CalendarAdapter. It
 * also routes every close to Listener.dismiss.
 */
package com.cn.zenvalio.ntzy.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.CalendarAdapter;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.cn.zenvalio.ntzy.models.MonthItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Bottom dialog showing this month and next month; a tap on a day whose status is true reaches
 * Listener.onDaySelected, and Listener.dismiss runs whenever the dialog closes.
 */
public class CalendarDialog {

    public interface Listener {
        void onDaySelected(MonthItem.DayItem item);

        void dismiss();
    }

    private Dialog dialog;

    public void setup(Activity activity, Map<String, Boolean> dateStatus, Listener listener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.calendar_dialog);
        // Bottom gravity plus MATCH_PARENT width make the dialog a full-width sheet along the
        // screen's bottom edge, with its height following the content.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RecyclerView list = dialog.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        CalendarAdapter adapter = new CalendarAdapter(activity, months(), dateStatus);
        adapter.setListener(listener);
        list.setAdapter(adapter);
        // Fires on every close, whether from dismiss, a back press or a tap outside, so the
        // listener hears each close.
        dialog.setOnDismissListener(d -> listener.dismiss());
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Two months from the current one; each starts with blank days (empty day string) up to the
     * weekday of its 1st, Sunday first.
     */
    private static List<MonthItem> months() {
        String today = DateUtil.today();
        SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        // Anchored at day 1, so the DAY_OF_WEEK read below gives the weekday of the month's first
        // day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        List<MonthItem> months = new ArrayList<>();
        for (int m = 0; m < 2; m++) {
            MonthItem month = new MonthItem();
            month.setTitle(titleFormat.format(calendar.getTime()));
            List<MonthItem.DayItem> days = new ArrayList<>();
            // Adds one blank per weekday before the 1st. DAY_OF_WEEK runs from SUNDAY (1) to
            // SATURDAY (7), so a month starting on Wednesday (4) gets three blanks.
            for (int i = Calendar.SUNDAY; i < calendar.get(Calendar.DAY_OF_WEEK); i++) {
                MonthItem.DayItem blank = new MonthItem.DayItem();
                blank.setDay("");
                days.add(blank);
            }
            // Read before the loop moves the calendar; for example, 29 for February in a leap
            // year.
            int max = DateUtil.getMaxDay(calendar.getTime());
            for (int d = 1; d <= max; d++) {
                calendar.set(Calendar.DAY_OF_MONTH, d);
                MonthItem.DayItem day = new MonthItem.DayItem();
                day.setDay(String.valueOf(d));
                // Formatted with the same yyyy-MM-dd pattern as today, so the string comparison on
                // the next line marks the current day.
                day.setDate(DateUtil.DATE_FORMAT.format(calendar.getTime()));
                day.setToday(today.equals(day.getDate()));
                days.add(day);
            }
            month.setDays(days);
            months.add(month);
            // After the loop the calendar sits on the month's last day. Returning to the 1st
            // before adding a month makes the next pass read the weekday of the next month's first
            // day.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
        }
        return months;
    }
}
