// Stand-in for canyinghao's CanRefreshLayout (com.canyinghao:canrefresh, not served here): a
// FrameLayout holding a header (id can_refresh_header) and a content view (id can_content_view).
// A downward drag while the content cannot scroll up calls OnRefreshListener.onRefresh() and shows
// the header until refreshComplete(); an upward drag while it cannot scroll down calls
// OnLoadMoreListener.onLoadMore() when load-more is enabled. No pull animation.
package com.canyinghao.canrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class CanRefreshLayout extends FrameLayout {
    public static final int CLASSIC = 0;
    public static final int UPPER = 1;
    public static final int LOWER = 2;
    public static final int MID = 3;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final int touchSlop;
    private View headerView;
    private View contentView;
    private OnRefreshListener onRefreshListener;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadMoreEnabled = true;
    private boolean refreshing;
    private float downY;

    public CanRefreshLayout(Context context) {
        this(context, null);
    }

    public CanRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = findViewById(getResources().getIdentifier("can_refresh_header", "id", getContext().getPackageName()));
        contentView = findViewById(getResources().getIdentifier("can_content_view", "id", getContext().getPackageName()));
        if (headerView != null) {
            headerView.setVisibility(INVISIBLE);
        }
    }

    /** Header and footer styles: CLASSIC and UPPER draw the header over the content, LOWER and MID under it. */
    public void setStyle(int headStyle, int footStyle) {
        if (headerView != null && (headStyle == CLASSIC || headStyle == UPPER)) {
            headerView.bringToFront();
        } else if (contentView != null) {
            contentView.bringToFront();
        }
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /** Ends a refresh or load-more: hides the header and lets the next pull start another. */
    public void refreshComplete() {
        refreshing = false;
        if (headerView != null) {
            headerView.setVisibility(INVISIBLE);
        }
    }

    private boolean canPull(float dy) {
        if (refreshing || contentView == null) {
            return false;
        }
        if (dy > touchSlop) {
            return onRefreshListener != null && !contentView.canScrollVertically(-1);
        }
        return dy < -touchSlop && loadMoreEnabled && onLoadMoreListener != null && !contentView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return canPull(ev.getY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            if (canPull(dy)) {
                refreshing = true;
                if (dy > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(VISIBLE);
                    }
                    onRefreshListener.onRefresh();
                } else {
                    onLoadMoreListener.onLoadMore();
                }
            }
        }
        return true;
    }
}
