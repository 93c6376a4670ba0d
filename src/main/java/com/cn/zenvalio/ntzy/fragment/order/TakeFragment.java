/*
 * Shows a list screen with a top bar, a patient header and a refreshable RecyclerView backed by
 * TakeAdapter. The adapter is created once in onCreate and reused by onCreateView, which gives it
 * two empty SimpleItem placeholders each time the view is built. Nothing is fetched here, and the
 * refresh layout only gets a style, with no refresh listener.
 */
package com.cn.zenvalio.ntzy.fragment.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.TakeAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewSpacesItemDecoration;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.models.SimpleItem;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TakeFragment extends BaseFragment {

    private QMUIEmptyView emptyView;
    private TakeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate; onCreateView sets its two placeholders each time the
        // view is built.
        adapter = new TakeAdapter(getActivity(), new ArrayList<>());
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.listview, null);
        QMUITopBarLayout topBarLayout = root.findViewById(R.id.topbar);
        topBarLayout.addLeftBackImageButton().setOnClickListener(view -> popBackStack());
        topBarLayout.setTitle("在线取号");
        emptyView = root.findViewById(R.id.empty);
        emptyView.hide();
        ViewGroup header = root.findViewById(R.id.header);
        CanRefreshLayout refreshLayout = root.findViewById(R.id.refresh);
        // Header and footer both use the UPPER style, drawn over the content.
        refreshLayout.setStyle(CanRefreshLayout.UPPER, CanRefreshLayout.UPPER);
        RecyclerView recyclerView = root.findViewById(R.id.can_content_view);
        // Inflated with a null parent, so the header's own layout_* attributes are ignored and
        // addView uses the header's default layout params.
        header.addView(LayoutInflater.from(getContext()).inflate(R.layout.patient_header, null));

        HashMap<String, Integer> spaceMap = new HashMap<>();
        // 15 dp is converted to pixels for the screen density (45 px at 3×) and passed under the
        // "top_decoration" key.
        spaceMap.put("top_decoration", QMUIDisplayHelper.dp2px(getContext(), 15));
        recyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(spaceMap));
        List<SimpleItem> list = new ArrayList<>();
        // Two blank items, so the list starts with two placeholder rows.
        list.add(new SimpleItem());list.add(new SimpleItem());
        adapter.setData(list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
        recyclerView.setAdapter(adapter);
        return root;
    }
}
