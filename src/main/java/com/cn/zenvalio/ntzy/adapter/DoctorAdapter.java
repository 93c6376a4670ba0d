/*
 * Binds doctor cards: a rounded, shadowed card with the name enlarged before the title, the skill
 * text, a head image loaded by Glide, an optional hospital-level tip and an action label. The
 * label depends on selectedDate, which callers change with setSelectedDate. Because that setter
 * does not refresh the list, visible cards keep their old label until rebound.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.bumptech.glide.Glide;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.models.DoctorItem;
import com.cn.zenvalio.ntzy.models.DoctorResult;
import com.qmuiteam.qmui.layout.QMUIRelativeLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.List;

public class DoctorAdapter extends BaseRecyclerAdapter<DoctorResult> {

    /**
     * Starts empty, so cards show the registration label until a date is set.
     */
    private String selectedDate = "";
    /**
     * Ten dp in pixels, passed as both the first and second argument of setRadiusAndShadow.
     */
    int cornerRadius;

    public DoctorAdapter(Context context, List<DoctorResult> data) {
        super(context, data);
        cornerRadius = QMUIDisplayHelper.dp2px(context, 10);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.doc_item;
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, DoctorResult item) {
        QMUIRelativeLayout layout = (QMUIRelativeLayout) holder.itemView;
        layout.setRadiusAndShadow(cornerRadius, cornerRadius, 0.3f);
        DoctorItem info = item.getDoctor();

        SpannableString spanString = new SpannableString(String.format("%s %s", info.getDoctorName(), info.getDoctorTitle()));
        // The format puts the name first, so the span runs from 0 to the name's length; for a
        // three-character name, characters 0 to 2 are drawn at 1.2 times size and the title stays
        // normal.
        spanString.setSpan(new RelativeSizeSpan(1.2f), 0, info.getDoctorName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.getTextView(R.id.title).setText(spanString);

        holder.getTextView(R.id.desc).setText(info.getDoctorSkill());

        // Glide is tied to the item view and loads into the image view with UiHelper's doctor
        // options.
        Glide.with(holder.itemView).load(info.getDoctorHeadImg()).apply(UiHelper.doctorImageOptions()).into(holder.getImageView(R.id.image));
        // The tip shows the hospital level, and is hidden when there is none.
        if(TextUtils.isEmpty(info.getHospitalLevel())){
            holder.getTextView(R.id.tip).setVisibility(View.GONE);
        }else {
            holder.getTextView(R.id.tip).setText(info.getHospitalLevel());
            holder.getTextView(R.id.tip).setVisibility(View.VISIBLE);
        }
        // An empty selectedDate (all doctors) or today shows the registration
        // label; any other date shows the appointment label.
        if(selectedDate.isEmpty()||DateUtil.today().equals(selectedDate)) {
            holder.getTextView(R.id.button1).setText("挂号");
        }else{
            holder.getTextView(R.id.button1).setText("预约");
        }
    }

    public void setSelectedDate(String selectedDate) {
        this.selectedDate = selectedDate;
    }
}
