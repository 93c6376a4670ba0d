/*
 * Lists the doctors with appointment sources for one department on one date, and lets the user
 * open registration for any of them. onCreate reads the hospital, department, department name and
 * date from the arguments. onCreateView builds the top bar, the pull-to-refresh list and
 * emptyView, then calls loadDoctors(true). loadDoctors queries the sourceDoctor endpoint with
 * beginDate and endDate both set to that date, then fills the adapter or shows an empty or retry
 * state. Tapping a doctor opens RegisterFragment with the same four values plus the doctor id.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.DoctorAdapter;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.base.RecyclerViewSpacesItemDecoration;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.models.DoctorResult;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DocListFragment extends BaseFragment {
    private RecyclerView doctorRecycler;

    private String hosId;
    private String deptId;
    private String deptName;
    /**
     * Fixed for the fragment's life. Every request, and every RegisterFragment opened from here,
     * uses it.
     */
    private String date;

    private QMUIEmptyView emptyView;
    private DoctorAdapter doctorAdapter;
    private CanRefreshLayout refreshLayout;

    private void initDoctorList() {
        ArrayList<DoctorResult> doctors = new ArrayList<>();
        doctorAdapter = new DoctorAdapter(getActivity(), doctors);
        // The date is passed on as given, with no fallback to today's date.
        doctorAdapter.setOnItemClickListener((view, pos) -> {
            Bundle bundle = new Bundle();
            bundle.putString("date", date);
            bundle.putString("hosId", hosId);
            bundle.putString("deptId", deptId);
            bundle.putString("deptName", deptName);
            bundle.putString("id", doctorAdapter.getItem(pos).getDoctor().getDoctorId());
            RegisterFragment registerFragment = new RegisterFragment();
            registerFragment.setArguments(bundle);
            startFragment(registerFragment);
        });
        // Each card gets 15 dp of space on the top, left and right. No bottom value is set.
        HashMap<String, Integer> decorations = new HashMap<>();
        int dec = QMUIDisplayHelper.dp2px(getContext(), 15);
        decorations.put("top_decoration", dec);
        decorations.put("left_decoration", dec);
        decorations.put("right_decoration", dec);
        doctorRecycler.addItemDecoration(new RecyclerViewSpacesItemDecoration(decorations));
        doctorRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        doctorRecycler.setAdapter(doctorAdapter);
    }

    private void showLoadError() {
        // Retry shows the full-screen loading state again, which a pull-to-refresh does not.
        emptyView.show(false, "获取医生信息失败", "", "重新获取", v -> loadDoctors(true));
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, all four fields stay null. They are then sent as null request
        // parameters, and the top bar gets a null title.
        if (getArguments() != null) {
            hosId = getArguments().getString("hosId");
            deptId = getArguments().getString("deptId");
            deptName = getArguments().getString("deptName");
            date = getArguments().getString("date");
        }

    }

    @Override
    protected View onCreateView() {

        View dataRoot = LayoutInflater.from(getContext()).inflate(R.layout.listview, null);

        //初始化顶部导航
        QMUITopBarLayout topBar = dataRoot.findViewById(R.id.topbar);
        QMUIAlphaImageButton backButton = topBar.addLeftBackImageButton();
        backButton.setOnClickListener(v -> {
            popBackStack();

        });

        refreshLayout = dataRoot.findViewById(R.id.refresh);
        refreshLayout.setStyle(CanRefreshLayout.UPPER, CanRefreshLayout.UPPER);
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads without the full-screen loading state, since the refresh header
                // already shows progress.
                loadDoctors(false);
            }
        });

        topBar.setTitle(deptName);

        emptyView = dataRoot.findViewById(R.id.empty);
        emptyView.hide();

        doctorRecycler = dataRoot.findViewById(R.id.can_content_view);

        // doctorRecycler must be found before initDoctorList attaches the adapter, and the adapter
        // must exist before loadDoctors fills it.
        initDoctorList();

        loadDoctors(true);

        return dataRoot;
    }

    /**
     * When showLoading is true the full-screen loading state is shown. A pull-to-refresh passes
     * false.
     */
    private void loadDoctors(boolean showLoading) {
        if (showLoading) {
            emptyView.show(true);
        }
        Map<String, String> param = new HashMap<>();
        param.put("hospitalId", hosId);
        param.put("departmentId", deptId);
        param.put("beginDate", date);
        param.put("endDate", date);
        ApiClient.getApiClient().create(ApiInterface.class).sourceDoctor(ApiClient.makeParam(param)).enqueue(new Callback<Repo<List<DoctorResult>>>() {
            @Override
            public void onFailure(Call<Repo<List<DoctorResult>>> call, Throwable throwable) {
                showLoadError();
                // The refresh header is ended on failure as well, so a failed pull also finishes.
                refreshLayout.refreshComplete();
            }

            @Override
            public void onResponse(Call<Repo<List<DoctorResult>>> call, Response<Repo<List<DoctorResult>>> response) {
                // The refresh header is completed first on every response path.
                refreshLayout.refreshComplete();
                if (response.body() != null && response.body().success) {
                    doctorAdapter.setData(response.body().data);
                    // An empty list puts the no-doctors message in place of the list. Otherwise
                    // the overlay, which may still show the loading state, is hidden.
                    if (doctorAdapter.getItemCount() == 0) {
                        emptyView.show("", "暂无医生信息");
                    } else {
                        emptyView.hide();
                    }
                } else {
                    showLoadError();
                }
            }
        });
    }

}
