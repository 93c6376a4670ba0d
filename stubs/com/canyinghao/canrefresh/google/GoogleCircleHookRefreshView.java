// Stand-in for canyinghao's GoogleCircleHookRefreshView (com.canyinghao:canrefresh, not served
// here): the refresh header of CanRefreshLayout, a plain view 40dp high (when wrap_content) that
// draws one grey dot instead of the spinning circle.
package com.canyinghao.canrefresh.google;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GoogleCircleHookRefreshView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GoogleCircleHookRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHeight() / 4f, paint);
    }
}
