/*
 * Draws a row of rating stars and lets touch set the score. Outlines come from the empty-star
 * drawable, while filled parts are rectangles painted with a shader built from the filled-star
 * drawable at star size. setMark keeps the score to tenths, reports it to the listener and
 * redraws; touch sets it live and snaps it to halves on release.
 */
package com.cn.zenvalio.ntzy.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cn.zenvalio.ntzy.R;

public class StarView extends View {

    private Paint paint;
    private boolean touchEnabled;
    /**
     * Score in stars; setMark keeps it a multiple of one tenth, and getMark reports it rounded to
     * halves.
     */
    private float mark = 0;
    private Bitmap starBitmap;
    private Drawable starDrawable;
    private int starCount = 5, starSpacing, starWidth, starHeight;
    private OnStarChangeListener changeListener;
    private boolean clickable = true;

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.star);
        // Attribute indexes in R.styleable.star: 0 empty star, 1 clickable, 2 spacing, 3 filled
        // star, 4 height, 5 width, 6 count.
        starCount = array.getInteger(R.styleable.star_starCount, 5);

        starHeight = (int) array.getDimension(R.styleable.star_starHeight, 0);
        starWidth = (int) array.getDimension(R.styleable.star_starWidth, 0);
        starSpacing = (int) array.getDimension(R.styleable.star_starSpacing, 0);
        clickable = array.getBoolean(R.styleable.star_starClickable, true);
        starDrawable = array.getDrawable(R.styleable.star_starEmpty);
        // Must come after the size reads, because the bitmap is created at starWidth by
        // starHeight.
        starBitmap = drawableToBitmap(array.getDrawable(R.styleable.star_starFill));
        array.recycle();
        setClickable(clickable);
        paint = new Paint();
        paint.setAntiAlias(true);
        // Without a filled-star drawable there is no shader; onDraw then draws nothing.
        if (starBitmap == null) return;
        Shader shader = new BitmapShader(starBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    public float getMark() {
        int mk = (int) mark;
        // Rounds to the nearest half: 2.2 gives 2, 2.3 gives 2.5, 2.8 gives 3, and exactly 2.25 or
        // 2.75 give 2.5.
        if (mark < mk + 0.25) return mk;
        if (mark > mk + 0.75) return (float) mk + 1;
        return mk + 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (starBitmap == null || starDrawable == null) return;
        for (int i = 0; i < starCount; i++) {
            starDrawable.setBounds(i * starSpacing + i * starWidth, 0, (i + 1) * starWidth + i * starSpacing, starHeight);
            starDrawable.draw(canvas);
        }
        // Each filled rectangle is drawn at the origin after translating the canvas, and the
        // shader follows that translation, so every rectangle shows the star bitmap from its own
        // left edge.
        if (mark > 1) {
            canvas.drawRect(0, 0, starWidth, starHeight, paint);
            if (mark - (int) mark == 0) {
                for (int i = 1; i < mark; i++) {
                    canvas.translate(starSpacing + starWidth, 0);
                    canvas.drawRect(0, 0, starWidth, starHeight, paint);
                }
            } else {
                // For 3.5, i runs 1 and 2 because 2 < 2.5, giving three full stars before the
                // partial one; for 1.5 the loop is skipped.
                for (int i = 1; i < mark - 1; i++) {
                    canvas.translate(starSpacing + starWidth, 0);
                    canvas.drawRect(0, 0, starWidth, starHeight, paint);
                }
                canvas.translate(starSpacing + starWidth, 0);
                // fractional part of the last star, in tenths
                int tenths = Math.round((mark - (int) mark) * 10);
                // Rounding matters because float subtraction is inexact: 3.1 minus 3 comes out
                // just under 0.1, which truncation would turn into 0 tenths.
                canvas.drawRect(0, 0, tenths * 1f / 10 * starWidth, starHeight, paint);

            }
        } else {
            // A mark from 0 to 1 inclusive fills that share of the first star, so 0.7 covers 70
            // percent of its width.
            canvas.drawRect(0, 0, starWidth * mark, starHeight, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs: five 40-pixel stars 10 apart give 5*40 + 4*10 = 240 pixels.
        setMeasuredDimension(starWidth * starCount + starSpacing * (starCount - 1), starHeight);
    }

    public StarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return super.onTouchEvent(event);
        int x = (int) event.getX();
        if (x < 0) x = 0;
        // x is clamped to the measured width, and each star's share of it includes spacing: 500
        // pixels and 5 stars make 100 per star, so x 230 gives mark 2.3.
        if (x > getMeasuredWidth()) x = getMeasuredWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setMark(x * 1f / (getMeasuredWidth() * 1f / starCount));
                break;
            case MotionEvent.ACTION_MOVE:
                setMark(x * 1f / (getMeasuredWidth() * 1f / starCount));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the live mark snaps to the nearest half, 2.3 becoming 2.5, and the
                // listener is notified again.
                setMark(getMark());
                break;
        }
        return true;
    }

    public void setMark(Float mark) {
        // Rounds to one decimal, so 2.34 becomes 2.3; the boxed argument must not be null, since
        // unboxing it would throw.
        this.mark = Math.round(mark * 10) * 1f / 10;
        if (changeListener != null) {
            changeListener.onMarkChanged(this.mark);
        }
        invalidate();
    }

    public void setStarChangeListener(OnStarChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setTouchFlag(boolean enabled) {
        touchEnabled = enabled;
    }

    public interface OnStarChangeListener {
        void onMarkChanged(Float mark);

    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // createBitmap rejects a zero width or height, so both star dimensions must be set
        // whenever a filled drawable is given.
        Bitmap bitmap = Bitmap.createBitmap(starWidth, starHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, starWidth, starHeight);
        drawable.draw(canvas);
        return bitmap;
    }
}
