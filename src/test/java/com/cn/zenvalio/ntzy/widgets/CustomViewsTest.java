/*
 * Checks the two custom views StarView and ArcView. firstStar finds a StarView inside
 * EvaluateFragment's layout, and touch sends a tap at a given x. Together they show the measured
 * size, the starting mark and half-star snapping. The ArcView test measures, lays out and draws
 * into a bitmap canvas, then reads Robolectric's record of drawn rects and paths.
 */
package com.cn.zenvalio.ntzy.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.fragment.EvaluateFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

public class CustomViewsTest extends AppTest {

    /**
     * Searches depth-first in child order and returns the first StarView met, or null if there is
     * none.
     */
    private static StarView firstStar(View view) {
        if (view instanceof StarView) return (StarView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                StarView star = firstStar(((ViewGroup) view).getChildAt(i));
                if (star != null) return star;
            }
        }
        return null;
    }

    /**
     * DOWN and UP share one timestamp and a fixed y of 5, inside the view's height. Each event is
     * recycled after dispatch.
     */
    private static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, x, 5, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The evaluate screen's stars (judge_item.xml) size from their attributes
     * (so does one built with other values, or with no filled star); a touch snaps to a half star, clamped to the view. */
    @Test
    public void starViewMeasuresAndSnapsTouchToHalf() {
        EvaluateFragment fragment = new EvaluateFragment();
        Bundle args = new Bundle();
        args.putString("id", "o1");
        fragment.setArguments(args);
        StarView star = firstStar(open(fragment).getView());
        float dp = star.getResources().getDisplayMetrics().density;
        // Five 24dp stars plus four 8dp gaps, each rounded on its own. At density 1 that is 120 +
        // 32 = 152 pixels.
        assertEquals(Math.round(5 * 24 * dp) + 4 * Math.round(8 * dp), star.getMeasuredWidth());
        assertEquals(Math.round(24 * dp), star.getMeasuredHeight());
        // A freshly opened screen starts at the full mark of 5.
        assertEquals(5f, star.getMark(), 0);
        StarView other = new StarView(star.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.starFill, "@drawable/star_full").addAttribute(R.attr.starClickable, "false")
                .addAttribute(R.attr.starCount, "3").addAttribute(R.attr.starWidth, "30px")
                .addAttribute(R.attr.starHeight, "20px").addAttribute(R.attr.starSpacing, "6px").build());
        // measure(0, 0) passes UNSPECIFIED for both axes, so the size comes only from the
        // attributes. Width is 3 × 30 + 2 × 6 = 102 and height is 20.
        other.measure(0, 0);
        assertEquals(3 * 30 + 2 * 6, other.getMeasuredWidth());
        assertEquals(20, other.getMeasuredHeight());
        assertFalse(other.isClickable());
        // A star view with no starFill drawable must draw without throwing.
        new StarView(star.getContext(), Robolectric.buildAttributeSet().addAttribute(R.attr.starCount, "3").build()).draw(new Canvas());

        // At density 1 this gives x ≈ 100.3, which is 4.3px into the fourth star if stars sit 24px
        // wide with 8px gaps. That lands at 3.5. The next touch, at x ≈ 120.1, falls just past
        // that star's end and gives 4.
        touch(star, star.getMeasuredWidth() * 0.66f);
        assertEquals(3.5f, star.getMark(), 0);
        touch(star, star.getMeasuredWidth() * 0.79f);
        assertEquals(4f, star.getMark(), 0);
        // A touch left of the view clamps to a mark of 0.
        touch(star, -10);
        assertEquals(0f, star.getMark(), 0);
    }

    /** ArcView takes its size from exact specs, then fills in its start colour down to its arc height
     * and curves to the bottom; a resize redraws the curve alone at its new size. */
    @Test
    public void arcViewDrawsFromAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arcHeight, "20px")
                .addAttribute(R.attr.arcStartColor, "#ff0000").build();
        ArcView arc = new ArcView(RuntimeEnvironment.getApplication(), attrs);
        arc.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // The second, non-exact measure must keep the 200 × 100 taken from the exact specs.
        arc.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, arc.getMeasuredWidth());
        assertEquals(100, arc.getMeasuredHeight());
        arc.layout(0, 0, 200, 100);

        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        arc.draw(canvas);
        ShadowCanvas.RectPaintHistoryEvent rect = shadowOf(canvas).getDrawnRect(0);
        // Height 100 minus arcHeight 20 gives the 80-pixel filled rect, painted in arcStartColor.
        assertEquals(new RectF(0, 0, 200, 80), rect.rect);
        assertEquals(Color.RED, rect.paint.getColor());
        // a redraw after a resize draws the arc of the new size alone
        arc.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        arc.layout(0, 0, 200, 60);
        arc.draw(canvas);
        RectF bounds = new RectF();
        // Path index 1 is the arc drawn after the resize. Its bounds run from 60 − 20 = 40 down to
        // the new bottom at 60.
        shadowOf(canvas).getDrawnPath(1).computeBounds(bounds, true);
        assertEquals(new RectF(0, 40, 200, 60), bounds);
    }
}
