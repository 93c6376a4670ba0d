/*
 * Opens TakeFragment without queuing any server answer and checks its fixed content. The checks
 * cover the top bar title, a single visible header child, the two rows the RecyclerView lays out,
 * and the empty view left hidden.
 */
package com.cn.zenvalio.ntzy.fragment.order;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.junit.Test;

public class TakeTest extends AppTest {

    /** The number-taking screen shows its title, the patient header and its two placeholder rows. */
    @Test
    public void showsHeaderAndTwoRows() {
        View view = open(new TakeFragment()).getView();
        assertEquals("在线取号", ((QMUITopBarLayout) view.findViewById(R.id.topbar)).getTitleView().getText().toString());
        ViewGroup header = view.findViewById(R.id.header);
        assertEquals(1, header.getChildCount());
        assertEquals(View.VISIBLE, header.getChildAt(0).getVisibility());
        RecyclerView rows = view.findViewById(R.id.can_content_view);
        // getChildCount counts only the rows laid out, so 2 means both rows were bound.
        assertEquals(2, rows.getChildCount());
        assertEquals(View.GONE, view.findViewById(R.id.empty).getVisibility());
    }
}
