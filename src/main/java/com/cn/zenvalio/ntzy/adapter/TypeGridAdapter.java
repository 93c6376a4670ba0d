/*
 * Shows each SimpleItem as a type_btn button whose title view gets the item's title field, read
 * directly rather than through a getter.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.models.SimpleItem;

import java.util.List;

public class TypeGridAdapter extends BaseRecyclerAdapter<SimpleItem> {

    public TypeGridAdapter(Context context, List<SimpleItem> data) {
        super(context, data);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.type_btn;
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, SimpleItem item) {
        holder.getTextView(R.id.title).setText(item.title);
    }
}
