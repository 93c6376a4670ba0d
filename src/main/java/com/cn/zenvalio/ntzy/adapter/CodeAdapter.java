/*
 * Lists appointment time slots mixed with separator rows, choosing the row kind from each
 * CodeItem's type: type 0 inflates the line layout and binds nothing, and any other type shows the
 * slot's time, remaining count and price.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.models.CodeItem;

import java.util.List;

public class CodeAdapter extends BaseRecyclerAdapter<CodeItem> {

    public CodeAdapter(Context context, List<CodeItem> data) {
        super(context, data);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the item type as view type keeps separator and slot holders from being reused
        // for each other.
        return getItem(position).getType();
    }

    @Override
    public int getLayoutId(int viewType) {
        if (viewType == 0) {
            return R.layout.line;
        } else {
            return R.layout.code_item;
        }
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, CodeItem item) {
        // Type 0 rows use the line layout, so the time, count and price views are only touched on
        // slot rows.
        if(item.getType() != 0) {
            holder.getTextView(R.id.time).setText(item.getSourceTime().getSourceTime());
            holder.getTextView(R.id.num).setText(String.format("余号：%s", item.getSourceTime().getSurplusTotal()));
            holder.getTextView(R.id.price).setText(String.format("¥ %s", item.getSourceTime().getPrice()));
        }
    }
}
