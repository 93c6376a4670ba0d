// Stand-in for canyinghao's CanRecyclerViewHeaderFooter (com.canyinghao:canrecyclerview, not
// served here): a layout placed over the top of a RecyclerView that attachTo() turns into the
// list's header: the first item is pushed down by the header's height and the header scrolls with
// it. Only the header form (isHeader true) is made, the one the app uses.
package com.canyinghao.canrecyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

public class CanRecyclerViewHeaderFooter extends FrameLayout {

    public CanRecyclerViewHeaderFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(final RecyclerView recyclerView, boolean isHeader) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = getMeasuredHeight();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                View first = rv.getChildAt(0);
                if (first == null) {
                    setTranslationY(0);
                } else if (rv.getChildAdapterPosition(first) == 0) {
                    setTranslationY(rv.getLayoutManager().getDecoratedTop(first));
                } else {
                    setTranslationY(-getHeight());
                }
            }
        });
        addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (b - t != oldB - oldT) {
                recyclerView.post(recyclerView::invalidateItemDecorations);
            }
        });
    }
}
