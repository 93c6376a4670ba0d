/*
 * Inflates take_item for each SimpleItem; bindItem writes no item data, so every row shows the
 * layout exactly as inflated.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.models.SimpleItem;

import java.util.List;

public class TakeAdapter extends BaseRecyclerAdapter<SimpleItem> {

    public TakeAdapter(Context context, List<SimpleItem> data) {
        super(context, data);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.take_item;
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, SimpleItem item) {

    }

}
