/*
 * Generic RecyclerView adapter that keeps its own list of items and leaves layout choice and
 * binding to subclasses through getLayoutId and bindItem. onCreateViewHolder inflates the layout
 * for each view type. If listeners are set, it also wires click and long-click handlers that
 * report the holder's current position. Listeners must be set before holders are created, because
 * existing holders are not rewired. Each mutator changes the list and then sends the matching
 * notify call so the RecyclerView redraws.
 */
package com.cn.zenvalio.ntzy.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    private LayoutInflater inflater;

    private final Context context;
    /**
     * Holds a copy of the references, so later changes to the caller's list are not seen until
     * setData or addAll is called.
     */
    private List<T> items = new ArrayList<>();

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public BaseRecyclerAdapter(Context context, @Nullable List<T> dataSource) {
        if (dataSource != null) {
            items.addAll(dataSource);
        }
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size-1.
     */
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null list simply clears the adapter.
     */
    public void setData(@Nullable List<T> dataSource) {
        items.clear();
        if (dataSource != null) {
            items.addAll(dataSource);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindItem(holder, position, items.get(position));
    }

    public abstract int getLayoutId(int viewType);

    public abstract void bindItem(RecyclerViewHolder holder, int position, T data);

    /**
     * Only the removed row is notified, and every row after it shifts up by one position.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerViewHolder viewHolder = new RecyclerViewHolder(context, inflater.inflate(
                getLayoutId(viewType), parent, false));
        if (itemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a recycled holder reports the row it
                    // currently shows rather than the row it was created for.
                    itemClickListener.onItemClick(viewHolder.itemView, viewHolder.getLayoutPosition());
                }
            });
        }
        if (itemLongClickListener != null ){
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemLongClickListener.onItemLongClick(viewHolder.itemView, viewHolder.getLayoutPosition());
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });
        }
        return viewHolder;
    }

    /**
     * The position may equal the current size, which appends the item at the end.
     */
    public void addItem(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Appends to the existing items and redraws the whole list.
     */
    public void addAll(@NonNull List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
    public interface OnItemLongClickListener {
        public void onItemLongClick(View view, int position);
    }

}
