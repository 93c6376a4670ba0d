/*
 * Draws a banner whose bottom edge bulges downward: a rectangle fills the top, and a quadratic
 * curve fills the remaining arcHeight strip. Both shapes share one paint whose horizontal gradient
 * is rebuilt from the start and end colours whenever the size changes, while onMeasure supplies
 * the width and height that onDraw uses.
 */
package com.cn.zenvalio.ntzy.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.cn.zenvalio.ntzy.R;

public class ArcView extends View {
    private int startColor, endColor;
    /**
     * Set only from EXACTLY measure specs; in any other mode they keep their last value, which
     * starts at 0.
     */
    private int viewWidth, viewHeight;
    private int arcHeight;
    private Paint paint;
    private LinearGradient gradient;
    private Rect fillRect = new Rect(0, 0, 0, 0);
    private Path arcPath = new Path();

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
        // Attributes are read by index within R.styleable.ArcView: 0 is arc height, 1 start
        // colour, 2 end colour; end colour defaults to start colour.
        arcHeight = arr.getDimensionPixelSize(R.styleable.ArcView_arcHeight, 0);
        startColor = arr.getColor(R.styleable.ArcView_arcStartColor, Color.parseColor("#4e8cf7"));
        endColor = arr.getColor(R.styleable.ArcView_arcEndColor, startColor);
        paint = new Paint();
        paint.setAntiAlias(true);
        arr.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // Once onSizeChanged has set the gradient shader, the shader supplies the fill colours
        // instead of this solid colour.
        paint.setColor(startColor);
        fillRect.set(0,0,viewWidth,viewHeight-arcHeight);
        canvas.drawRect(fillRect,paint);
        arcPath.reset();
        arcPath.moveTo(0,viewHeight-arcHeight);
        // The control point sits at bottom centre, so the curve's lowest point is half of
        // arcHeight above the bottom: with height 200 and arcHeight 40, the rectangle ends at 160
        // and the curve dips to 180. Fill style closes the path back along the straight chord.
        arcPath.quadTo(viewWidth>>1,viewHeight,viewWidth,viewHeight-arcHeight);
        canvas.drawPath(arcPath,paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = widthSize;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSize;
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Spans the gradient over the full measured width; CLAMP holds the end colours beyond it.
        gradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    public void setArcHeight(int arcHeight) {
        // Does not request layout or a redraw; the new height is used at the next onDraw.
        this.arcHeight = arcHeight;
    }
}
