/*
 * Renders a list of months, each as a seven-column grid of day cells labelled as having slots or
 * not, and forwards taps only on days marked available. Every bind of a month row builds a new
 * DayAdapter over that month's days and attaches the one shared click listener. DayAdapter stores
 * each DayItem as a tag on its view, and the listener reads it back from there. The outer and
 * inner adapters read the same dateStatus map, which is kept by reference, so edits to it show
 * once rows are rebound.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.models.MonthItem;
import com.cn.zenvalio.ntzy.widgets.CalendarDialog;

import java.util.List;
import java.util.Map;

public class CalendarAdapter extends BaseRecyclerAdapter<MonthItem> {

    /**
     * One listener instance serves every month's grid; it ignores the position argument and
     * identifies the tapped day only from the view tag written in DayAdapter.bindItem.
     */
    private BaseRecyclerAdapter.OnItemClickListener dayClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int i) {
            MonthItem.DayItem dayItem = (MonthItem.DayItem) view.getTag(R.mipmap.ic_launcher);
            // A tap is dropped when no listener is set or the view has no day. A date missing from
            // dateStatus or mapped to false is also ignored, so onDaySelected sees only days shown
            // as having slots.
            if (dayItem != null && listener != null) {
                //出诊的
                if(dateStatus.containsKey(dayItem.getDate())){
                    if(dateStatus.get(dayItem.getDate())){
                        listener.onDaySelected(dayItem);
                    }
                }
            }
        }
    };

    private CalendarDialog.Listener listener;
    /**
     * Keyed by the string DayItem.getDate returns, with true meaning slots exist; both the click
     * listener and DayAdapter.bindItem look dates up here.
     */
    private Map<String, Boolean> dateStatus;

    public CalendarAdapter(Context context, @Nullable List<MonthItem> data, Map<String, Boolean> dateStatus) {
        super(context, data);
        this.dateStatus = dateStatus;
    }

    public void setListener(CalendarDialog.Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.month_item;
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, MonthItem item) {
        holder.getTextView(R.id.title).setText(item.getTitle());
        List<MonthItem.DayItem> days = item.getDays();
        RecyclerView grid = (RecyclerView) holder.getView(R.id.grid);
        // Seven spans make each grid row one week; nested scrolling is off so the inner grid moves
        // with the outer list instead of scrolling by itself.
        grid.setLayoutManager(new GridLayoutManager(holder.itemView.getContext(), 7));
        grid.setNestedScrollingEnabled(false);
        // A fresh adapter per bind keeps a recycled month row from keeping the previous month's
        // days.
        BaseRecyclerAdapter adapter = new DayAdapter(holder.itemView.getContext(), days);
        adapter.setOnItemClickListener(dayClickListener);
        grid.setAdapter(adapter);
    }

    /**
     * Declared as an inner class so it can read the outer adapter's dateStatus map.
     */
    private class DayAdapter extends BaseRecyclerAdapter<MonthItem.DayItem> {

        private int normalColor, markedColor;

        public DayAdapter(Context context, @Nullable List<MonthItem.DayItem> data) {
            super(context, data);
            normalColor = ContextCompat.getColor(context, R.color.qmui_config_color_gray_8);
            markedColor = ContextCompat.getColor(context, R.color.qmui_config_color_black);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.day_item;
        }

        @Override
        public void bindItem(RecyclerViewHolder holder, int position, MonthItem.DayItem item) {
            // An empty day string yields a blank cell with no status line; otherwise the day gets
            // a second line, "有号" in the darker colour when its date maps to true, and "无号" in
            // gray when it maps to false or is absent.
            if (!TextUtils.isEmpty(item.getDay())) {
                if(dateStatus.containsKey(item.getDate())){
                    if(dateStatus.get(item.getDate())){
                        holder.getTextView(R.id.text).setText(item.getDay()+"\n有号");
                        holder.getTextView(R.id.text).setTextColor(markedColor);
                    }else{
                        holder.getTextView(R.id.text).setText(item.getDay()+"\n无号");
                        holder.getTextView(R.id.text).setTextColor(normalColor);
                    }
                }else{
                    holder.getTextView(R.id.text).setText(item.getDay()+"\n无号");
                    holder.getTextView(R.id.text).setTextColor(normalColor);
                }
            } else {
                holder.getTextView(R.id.text).setText("");
            }
            // Today's style runs after the status colour, so white text on bg_today overrides it;
            // other cells reset the background because holders are reused.
            if (item.isToday()) {
                holder.getTextView(R.id.text).setTextColor(Color.WHITE);
                holder.getTextView(R.id.text).setBackgroundResource(R.drawable.bg_today);
            } else {
                holder.getTextView(R.id.text).setBackgroundColor(Color.TRANSPARENT);
            }
            // The tag key must match the one dayClickListener reads, or taps find no day.
            holder.itemView.setTag(R.mipmap.ic_launcher, item);
        }
    }
}
