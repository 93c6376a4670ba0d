/*
 * Tests the search screen that start() opens first. Queries are typed into the input and submitted
 * as an IME search action. The posted body is checked, and the result list's rows are read: a
 * header row and item rows per section. The empty view's texts cover the no-query, no-result and
 * retry states. Rows open detail fragments, and pull-to-refresh is simulated with raw touch
 * events.
 */
package com.cn.zenvalio.ntzy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.MainActivity;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.fragment.hos.HosDetailFragment;
import com.cn.zenvalio.ntzy.fragment.info.InfoDetailFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/** Search (the first screen MainActivity opens): sections of hospitals and information. */
public class SearchTest extends AppTest {
    /**
     * One hospital and one information item with no doctors, which the list turns into six rows.
     */
    private static final String RESULT = "{\"doctors\":[],\"hospitals\":[{\"id\":\"h7\",\"hospitalName\":\"市一院\","
            + "\"hospitalLevelName\":\"三甲\",\"hospitalTypesList\":[\"综合\"],\"hospitalAddress\":\"人民路1号\","
            + "\"deptNameAndIdsList\":[{\"deptName\":\"内科\",\"id\":\"p1\"}]}],"
            + "\"informationInfos\":[{\"id\":\"n3\",\"infoTitle\":\"流感防护\",\"readCount\":\"12\",\"createTime\":\"2024-01-05 08:00\"}]}";

    /**
     * Search screen's root view, re-read after navigating back.
     */
    private View view;

    private void openSearch() {
        start();
        idle();
        view = current().getView();
    }

    private void search(String text) {
        EditText input = view.findViewById(R.id.input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private List<String> empty() {
        View empty = view.findViewById(R.id.empty);
        // Returns the empty view's texts only while it is visible, and an empty list otherwise, so
        // contains() checks fail while it is hidden.
        return empty.getVisibility() == View.VISIBLE ? texts(empty) : Arrays.asList();
    }

    private View row(int position) {
        RecyclerView list = view.findViewById(R.id.can_content_view);
        // Robolectric lays nothing out by itself; measuring and laying out at 1000x3000 creates
        // the view holders, otherwise findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The query is posted; hospital and information sections show; rows open their detail. */
    @Test
    public void searchShowsSectionsAndRowsOpenDetails() throws Exception {
        openSearch();
        answer(RESULT);
        // Spaces are trimmed before sending, so queryParam is "市一".
        search(" 市一 ");
        RecordedRequest r = request();
        assertEquals("/api/homePage/query", r.getPath());
        assertEquals("市一", new JSONObject(r.getBody().readUtf8()).getString("queryParam"));
        RecyclerView list = view.findViewById(R.id.can_content_view);
        // Six rows; positions 1 and 4 are the section headers and 2 and 5 the items checked below.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(texts(row(1)).contains("医院"));
        assertEquals(Arrays.asList("市一院", "三甲", "综合", "重点科室：内科", "人民路1号"), texts(row(2)));
        assertTrue(texts(row(4)).contains("资讯"));
        // createTime is shown as a dotted date without the time, and readCount gets the "阅读"
        // suffix.
        assertEquals(Arrays.asList("流感防护", "2024.01.05", "12阅读"), texts(row(5)));

        row(2).performClick();
        idle();
        assertTrue(current() instanceof HosDetailFragment);
        assertEquals("h7", current().getArguments().getString("id"));
        // After popping back, the search fragment's view may be new, so the field is re-read.
        activity.getSupportFragmentManager().popBackStackImmediate();
        view = current().getView();
        row(5).performClick();
        idle();
        assertTrue(current() instanceof InfoDetailFragment);
        assertEquals("n3", current().getArguments().getString("id"));
    }

    /** Empty query sends nothing; empty result; failed call or HTTP error -> retry; retry and pull-to-refresh search again. */
    @Test
    public void emptyQueryEmptyResultFailureRetryAndRefresh() throws Exception {
        openSearch();
        search("");
        assertTrue(empty().contains("请输入搜索信息"));
        // An empty query shows the prompt without any call.
        assertEquals(0, server.getRequestCount());

        // Closes the connection before any response, so the call fails rather than returning HTTP.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        search("无此");
        waitUntil(() -> empty().contains("点击重试"));
        answer("{\"doctors\":[],\"hospitals\":[],\"informationInfos\":[]}");
        withText(view.findViewById(R.id.empty), "点击重试").performClick();
        waitUntil(() -> empty().contains("暂无相关信息"));
        // Two requests: the disconnected one and the retry.
        assertEquals(2, server.getRequestCount());
        error();
        search("无此");
        waitUntil(() -> empty().contains("点击重试"));

        answer(RESULT);
        View refresh = view.findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y coordinate at x 50: down at 10, move to 300, up at 300, a
        // 290-pixel downward pull that triggers the refresh.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 50, e[1], 0));
        }
        waitUntil(() -> ((RecyclerView) view.findViewById(R.id.can_content_view)).getAdapter().getItemCount() == 6);
        // Four requests: the disconnect, the retry, the HTTP error and the refresh.
        assertEquals(4, server.getRequestCount());
        assertFalse(empty().contains("暂无相关信息"));
    }
}
