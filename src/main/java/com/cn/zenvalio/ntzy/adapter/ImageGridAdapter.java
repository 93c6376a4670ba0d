/*
 * Shows a grid of images with Glide, loading each item's type as a drawable resource id when it is
 * positive and its image URL otherwise.
 */
package com.cn.zenvalio.ntzy.adapter;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.models.ImageData;

import java.util.List;

public class ImageGridAdapter extends BaseRecyclerAdapter<ImageData> {

    public ImageGridAdapter(Context context, List<ImageData> data) {
        super(context, data);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.img_view;
    }

    @Override
    public void bindItem(RecyclerViewHolder holder, int position, ImageData item) {
        // A type of zero or below falls back to the URL.
        if(item.getType()>0){
            Glide.with(holder.itemView).load(item.getType()).into(holder.getImageView(R.id.image));
        }else {
            Glide.with(holder.itemView).load(item.getImgUrl()).into(holder.getImageView(R.id.image));
        }
    }

}
