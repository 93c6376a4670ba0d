/*
 * ViewHolder that caches findViewById results per id in a SparseArray, so a recycled row looks
 * each view up only once.
 */
package com.cn.zenvalio.ntzy.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views;

    public RecyclerViewHolder(Context context, View itemView) {
        super(itemView);
        views = new SparseArray<>();
    }

    /**
     * If an id is not found, null is stored and the lookup repeats on the next call. The cast is
     * unchecked, so a wrong type fails at the caller's use.
     */
    private <T extends View> T findViewCached(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }

    public View getView(int id) {
        return findViewCached(id);
    }

}
