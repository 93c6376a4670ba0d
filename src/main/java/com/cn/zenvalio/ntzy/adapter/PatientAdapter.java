/*
 * Shows patient chips at a fixed height derived from screen width. Type 0 items show the patient's
 * name, as a filled blue circle with white text when chosen and a blue outline with blue text
 * otherwise. Any other type shows a "+" chip in the outline style.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.models.PatientItem;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.List;

public class PatientAdapter extends BaseRecyclerAdapter<PatientItem> {

    private int itemHeight = 0;

    public PatientAdapter(Context context, List<PatientItem> data) {
        super(context, data);
        // A fifth of the screen width less 30 dp: on a 1080 px screen at density 3, 30 dp is 90
        // px, so (1080 - 90) / 5 = 198 px.
        itemHeight = (QMUIDisplayHelper.getScreenWidth(context)-QMUIDisplayHelper.dp2px(context,30)) / 5;
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.patient_item;
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, PatientItem item) {
        // Both branches set background and text colour, so a reused holder never keeps a chosen
        // style.
        if(item.getType()==0) {
            holder.getTextView(R.id.title).setText(item.getPatientName());
            if (item.isChoose()) {
                holder.getTextView(R.id.title).setBackgroundResource(R.drawable.blue_circle);
                holder.getTextView(R.id.title).setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
            } else {
                holder.getTextView(R.id.title).setBackgroundResource(R.drawable.blue_side_circle);
                holder.getTextView(R.id.title).setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.blue));
            }
        }else {
            // The "+" chip ignores isChoose and always uses the outline style.
            holder.getTextView(R.id.title).setText("+");
            holder.getTextView(R.id.title).setBackgroundResource(R.drawable.blue_side_circle);
            holder.getTextView(R.id.title).setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.blue));
        }
    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // The width matches the parent; the height is the fixed value computed in the
        // constructor.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
        holder.itemView.setLayoutParams(layoutParams);
        return holder;
    }


}
