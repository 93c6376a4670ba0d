/*
 * Opens EvaluateFragment with an order id, sets the second rating row by touch and enters a
 * remark. It then checks the JSON body sent on publish, the toast, and that the fragment is
 * removed.
 */
package com.cn.zenvalio.ntzy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.view.MotionEvent;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.widgets.StarView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EvaluateTest extends AppTest {

    private static void touch(StarView star, int action, float x) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 10, 0);
        star.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Five stars start at 5 and take their size from the layout's attributes (5 x 24dp + 4 x 8dp);
     * a touch sets the nearest half; "发布" sends the order, the five scores and the remark.
     */
    @Test
    public void publishSendsScoresAndRemark() throws Exception {
        EvaluateFragment f = new EvaluateFragment();
        Bundle b = new Bundle();
        b.putString("id", "o7");
        f.setArguments(b);
        open(f);
        // Row 1 is the second score, which is sent as score2.
        StarView star = f.starViews[1];
        // Pixels equal dp in these assertions, so the run is at density 1.
        assertEquals(152, star.getMeasuredWidth());
        assertEquals(24, star.getMeasuredHeight());
        // x = 88 is the right edge of the third star (2 x (24 + 8) + 24), which gives the asserted
        // 3.0.
        touch(star, MotionEvent.ACTION_DOWN, 88);
        touch(star, MotionEvent.ACTION_UP, 88);
        assertEquals(3.0f, star.getMark(), 0);
        f.remarkEdit.setText(" 很好 ");
        // A success whose data is null is enough for the publish to count as done.
        answer("null");
        withText(f.getView(), "发布").performClick();
        JSONObject body = new JSONObject(request().getBody().readUtf8());
        assertEquals("o7", body.getString("orderId"));
        assertEquals("5.0", body.getString("score1"));
        assertEquals("3.0", body.getString("score2"));
        assertEquals("5.0", body.getString("score5"));
        // The remark is sent trimmed.
        assertEquals("很好", body.getString("remark"));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertFalse(f.isAdded());
    }
}
