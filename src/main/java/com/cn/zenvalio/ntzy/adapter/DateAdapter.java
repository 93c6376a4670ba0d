/*
 * Shows a horizontal strip of date cells with a fixed width taken from the screen width. A cell
 * shows weekday, day and a slot label, or only the weekday when its flag is 1. It is coloured blue
 * with an underline when chosen, otherwise black or gray by availability.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.models.SourceDate;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.List;

public class DateAdapter extends BaseRecyclerAdapter<SourceDate> {

    /**
     * Width and colours are resolved once in the constructor and reused for every cell.
     */
    private int itemWidth = 0, grayColor, blackColor, blueColor;

    public DateAdapter(Context context, List<SourceDate> data, boolean sevenAcross) {
        super(context, data);
        grayColor = ContextCompat.getColor(context, R.color.qmui_config_color_gray_8);
        blackColor = ContextCompat.getColor(context, R.color.qmui_config_color_black);
        blueColor = ContextCompat.getColor(context, R.color.blue);
        // On a 1080 px screen seven across gives 1080 / 7 = 154 px after integer division;
        // otherwise, at density 3, 60 dp is 180 px, so (1080 - 180) / 5 = 180 px.
        if(sevenAcross){
            itemWidth = QMUIDisplayHelper.getScreenWidth(context) / 7;
        }else {
            itemWidth = (QMUIDisplayHelper.getScreenWidth(context)-QMUIDisplayHelper.dp2px(context,60)) / 5;
        }
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.date_item;
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, SourceDate item) {
            // Flag 1 cells hide title and desc and put the weekday in the centre text; other cells
            // show weekday over day plus "有号" or "无号". Both branches set visibility because
            // holders are reused.
            if (item.getFlag()==1){
                holder.getTextView(R.id.title).setVisibility(View.INVISIBLE);
                holder.getTextView(R.id.text).setText(item.getWeekDay());
                holder.getTextView(R.id.desc).setVisibility(View.INVISIBLE);
            }else {
                holder.getTextView(R.id.title).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.title).setText(item.getWeekDay());
                holder.getTextView(R.id.text).setText(item.getDay());
                holder.getTextView(R.id.desc).setVisibility(View.VISIBLE);
                holder.getTextView(R.id.desc).setText(item.isStatus()?"有号":"无号");
            }

        // Selection takes priority over availability: a chosen cell is blue with its line shown
        // even when it has no slots.
        if(item.isChoose()){
            holder.getView(R.id.line).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.title).setTextColor(blueColor);
            holder.getTextView(R.id.text).setTextColor(blueColor);
            holder.getTextView(R.id.desc).setTextColor(blueColor);
        }else{
            holder.getView(R.id.line).setVisibility(View.GONE);
            if(item.isStatus()){
                holder.getTextView(R.id.title).setTextColor(blackColor);
                holder.getTextView(R.id.text).setTextColor(blackColor);
                holder.getTextView(R.id.desc).setTextColor(blackColor);
            }else{
                holder.getTextView(R.id.title).setTextColor(grayColor);
                holder.getTextView(R.id.text).setTextColor(grayColor);
                holder.getTextView(R.id.desc).setTextColor(grayColor);
            }
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The width is applied once when a holder is created, so it stays the value computed in
        // the constructor.
        RecyclerViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // Items take the parent's height and the computed width.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }
}
