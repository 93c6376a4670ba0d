/*
 * A FrameLayout that offers window insets to all of its children instead of letting dispatch stop
 * at the first consumer: newly added children request an insets pass, and
 * dispatchApplyWindowInsets hands the incoming insets to each child again.
 */
package com.cn.zenvalio.ntzy.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.view.ViewCompat;

public class FitSystemWindowFrameLayout extends FrameLayout {
    public FitSystemWindowFrameLayout(@NonNull Context context) {
        super(context);
    }

    public FitSystemWindowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FitSystemWindowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FitSystemWindowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Asks for a fresh insets pass so that a child added after the first layout still receives
        // insets.
        ViewCompat.requestApplyInsets(child);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        WindowInsets retInsets = super.dispatchApplyWindowInsets(insets);
        // When the incoming insets are unconsumed, every child gets that same object rather than
        // another child's result; the returned value is then the last child's, or super's when
        // there are no children.
        if(!insets.isConsumed()){
            for(int i=0,c=getChildCount();i<c;++i)
                retInsets = getChildAt(i).dispatchApplyWindowInsets(insets);
        }
        return retInsets;
    }
}
