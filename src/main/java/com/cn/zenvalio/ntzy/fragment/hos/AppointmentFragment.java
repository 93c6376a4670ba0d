/*
 * Lets a user browse a hospital department's doctors by date and pick one to book. onCreateView
 * builds a header with a horizontal date strip and a calendar button above a pull-to-refresh
 * doctor list. loadDates then fetches the next few days of availability, prepends an all-doctors
 * entry and calls loadDoctors. The selectedDate field is the shared state: when it is empty,
 * loadDoctors uses the doctor endpoint, and otherwise it uses the per-date sourceDoctor endpoint.
 * Tapping a doctor opens RegisterFragment, and picking a day in the calendar dialog opens
 * DocListFragment for that day, while emptyView shows the loading, empty and retry states for
 * these requests.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.DateAdapter;
import com.cn.zenvalio.ntzy.adapter.DoctorAdapter;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewSpacesItemDecoration;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.models.DoctorItem;
import com.cn.zenvalio.ntzy.models.DoctorResult;
import com.cn.zenvalio.ntzy.models.MonthItem;
import com.cn.zenvalio.ntzy.models.SourceDate;
import com.cn.zenvalio.ntzy.widgets.CalendarDialog;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AppointmentFragment extends BaseFragment {
    private RecyclerView dateRecycler;
    private RecyclerView doctorRecycler;

    /**
     * These are read from the fragment arguments in onCreate. They stay null when no arguments
     * were given, and are then sent as null request parameters and forwarded unchanged to the next
     * fragment.
     */
    private String deptName;
    private String deptId;
    private String hosId;

    private QMUIEmptyView emptyView;
    private DateAdapter dateAdapter;
    private DoctorAdapter doctorAdapter;
    private CanRefreshLayout refreshLayout;
    /**
     * Holds the open calendar dialog. Its Listener.dismiss callback sets this back to null, which
     * makes onDaySelected ignore any later selection.
     */
    private CalendarDialog calendarDialog;
    /**
     * Empty while the all-doctors entry is chosen, otherwise the date string of the chosen
     * SourceDate. loadDoctors reads it both to pick the endpoint and to fill its date parameters.
     */
    private String selectedDate = "";

    /**
     * Must run after doctorRecycler is found in onCreateView, because it attaches the decoration,
     * layout manager and adapter to that view.
     */
    private void initDoctorList() {
        ArrayList<DoctorResult> doctors = new ArrayList<>();
        doctorAdapter = new DoctorAdapter(getActivity(), doctors);
        doctorAdapter.setOnItemClickListener((view, pos) -> {
            Bundle bundle = new Bundle();
            // With the all-doctors entry chosen there is no date, so today's date, formatted by
            // DateUtil.DATE_FORMAT, is passed on instead.
            if (TextUtils.isEmpty(selectedDate)) {
                bundle.putString("date", DateUtil.DATE_FORMAT.format(new Date()));
            } else {
                bundle.putString("date", selectedDate);
            }
            bundle.putString("hosId", hosId);
            bundle.putString("deptId", deptId);
            bundle.putString("deptName", deptName);
            bundle.putString("id", doctorAdapter.getItem(pos).getDoctor().getDoctorId());
            RegisterFragment registerFragment = new RegisterFragment();
            registerFragment.setArguments(bundle);
            startFragment(registerFragment);
        });
        // Each doctor card gets 15 dp of space on the left, right and top, passed as a key map to
        // RecyclerViewSpacesItemDecoration. No bottom value is set.
        HashMap<String, Integer> decorations = new HashMap<>();
        int dec = QMUIDisplayHelper.dp2px(getContext(), 15);
        decorations.put("left_decoration", dec);
        decorations.put("right_decoration", dec);
        decorations.put("top_decoration", dec);
        doctorRecycler.addItemDecoration(new RecyclerViewSpacesItemDecoration(decorations));
        doctorRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        doctorRecycler.setAdapter(doctorAdapter);
    }

    /**
     * Sets up the horizontal date strip with an empty adapter, which loadDates fills later.
     */
    private void initDateList() {
        dateAdapter = new DateAdapter(getActivity(), new ArrayList<>(), true);
        dateRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        dateRecycler.setAdapter(dateAdapter);
        dateAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                SourceDate sourceDate = dateAdapter.getItem(pos);
                // Dates with status false are not bookable and ignore taps. A tap on the
                // already-chosen date is also ignored, so no duplicate doctor request is sent.
                if (!sourceDate.isStatus()) {
                    return;
                }
                if (sourceDate.isChoose()) {
                    return;
                }

                // The strip keeps at most one chosen entry, so the loop clears the first chosen
                // one it finds and stops.
                int size = dateAdapter.getItemCount();
                for (int i = 0; i < size; i++) {
                    if (dateAdapter.getItem(i).isChoose()) {
                        dateAdapter.getItem(i).setChoose(false);
                        break;
                    }
                }

                sourceDate.setChoose(true);
                // Redraws the whole strip so that both the old and the new choice update on
                // screen.
                dateAdapter.notifyDataSetChanged();

                // Flag 1 marks the all-doctors entry that loadDates adds. That entry carries no
                // date, so selectedDate is cleared.
                if (sourceDate.getFlag() == 1) {
                    selectedDate = "";
                } else {
                    selectedDate = sourceDate.getDate();
                }
                loadDoctors();
            }
        });
    }

    /**
     * Fetches availability from today through the end of next month, then opens a CalendarDialog
     * that marks each day as available or not.
     */
    private void showCalendar() {
        // Covers the screen with the loading state while the request runs. Both callbacks hide it
        // again.
        emptyView.show(true);
        Calendar start = Calendar.getInstance();
        String startDate = DateUtil.DATE_FORMAT.format(start.getTime());
        // Calendar.add clamps the day when next month is shorter, for example the 31st becomes the
        // 30th of a 30-day month. The following set then moves it to the day number that
        // DateUtil.getMaxDay returns for that month.
        start.add(Calendar.MONTH, 1);
        start.set(Calendar.DAY_OF_MONTH, DateUtil.getMaxDay(start.getTime()));
        String endDate = DateUtil.DATE_FORMAT.format(start.getTime());
        Map<String, String> param = new HashMap<>();
        param.put("hospitalId", hosId);
        param.put("departmentId", deptId);
        param.put("beginDate", startDate);
        param.put("endDate", endDate);
        ApiClient.getApiClient().create(ApiInterface.class).sourceDate(ApiClient.makeParam(param)).enqueue(new Callback<Repo<List<SourceDate>>>() {
            @Override
            public void onFailure(Call<Repo<List<SourceDate>>> call, Throwable throwable) {
                emptyView.hide();
                UiHelper.showTipOrToast(getContext(), "网络不佳");
            }

            @Override
            public void onResponse(Call<Repo<List<SourceDate>>> call, Response<Repo<List<SourceDate>>> response) {
                // A missing body, as with a non-2xx HTTP status, is wrapped in an HttpException
                // and routed through onFailure, so the same hide-and-tip path runs.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                emptyView.hide();

                // Only the success flag decides whether the dialog opens.
                if (response.body().success) {
                    // Maps each returned date string to its availability. If a date appears twice,
                    // the status of its last entry wins.
                    Map<String, Boolean> statuses = new HashMap<>();
                    for (SourceDate sourceDate : response.body().data) {
                        statuses.put(sourceDate.getDate(), sourceDate.isStatus());
                    }
                    calendarDialog = new CalendarDialog();
                    calendarDialog.setup(getActivity(), statuses, new CalendarDialog.Listener() {
                        @Override
                        public void onDaySelected(MonthItem.DayItem item) {
                            // The dialog's dismiss callback may already have cleared the field,
                            // and then the selection is dropped.
                            if (calendarDialog == null) {
                                return;
                            }
                            openDocList(item);
                            calendarDialog.dismiss();
                        }

                        @Override
                        public void dismiss() {
                            calendarDialog = null;
                        }
                    });
                    calendarDialog.show();
                } else {
                    UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
                }
            }

        });
    }

    /**
     * Reloads the doctor list for selectedDate. It is called from date taps, pull-to-refresh, the
     * retry button and a successful loadDates.
     */
    private void loadDoctors() {
        emptyView.show(true);
        Map<String, String> param = new HashMap<>();
        param.put("hospitalId", hosId);
        param.put("departmentId", deptId);
        // With no date chosen, both date parameters are empty strings, and the all-doctors
        // endpoint receives them as they are.
        param.put("beginDate", selectedDate);
        param.put("endDate", selectedDate);
        // A reply for a date no longer chosen is dropped; the request for the chosen one answers.
        String date = selectedDate;
        if (TextUtils.isEmpty(selectedDate)) {
            // All-doctors path: the doctor endpoint returns bare DoctorItem entries.
            ApiClient.getApiClient().create(ApiInterface.class).doctor(ApiClient.makeParam(param)).enqueue(new Callback<Repo<List<DoctorItem>>>() {
                @Override
                public void onFailure(Call<Repo<List<DoctorItem>>> call, Throwable throwable) {
                    showDoctorError();
                    refreshLayout.refreshComplete();
                }

                @Override
                public void onResponse(Call<Repo<List<DoctorItem>>> call, Response<Repo<List<DoctorItem>>> response) {
                    // refreshComplete runs before the stale check, so the pull-to-refresh header
                    // is ended even when the reply is dropped.
                    refreshLayout.refreshComplete();
                    if (!TextUtils.equals(date, selectedDate)) return;
                    if (response.body() != null && response.body().success) {
                        // Each DoctorItem is wrapped in a new DoctorResult so the adapter gets the
                        // same item type as on the per-date path.
                        List<DoctorResult> doctors = new ArrayList<>();
                        for (DoctorItem item : response.body().data) {
                            DoctorResult result = new DoctorResult();
                            result.setDoctor(item);
                            doctors.add(result);
                        }
                        // The selected date is empty in the all-doctors case.
                        doctorAdapter.setSelectedDate(selectedDate);
                        doctorAdapter.setData(doctors);
                        // An empty list puts the no-doctors message in place of the list.
                        // Otherwise the loading overlay is hidden.
                        if (doctorAdapter.getItemCount() == 0) {
                            emptyView.show("", "暂无医生信息");
                        } else {
                            emptyView.hide();
                        }
                    } else {
                        showDoctorError();
                    }
                }
            });
        } else {
            // Per-date path: sourceDoctor returns DoctorResult items, which are used directly,
            // with beginDate and endDate both set to the chosen date.
            ApiClient.getApiClient().create(ApiInterface.class).sourceDoctor(ApiClient.makeParam(param)).enqueue(new Callback<Repo<List<DoctorResult>>>() {
                @Override
                public void onFailure(Call<Repo<List<DoctorResult>>> call, Throwable throwable) {
                    showDoctorError();
                    refreshLayout.refreshComplete();
                }

                @Override
                public void onResponse(Call<Repo<List<DoctorResult>>> call, Response<Repo<List<DoctorResult>>> response) {
                    refreshLayout.refreshComplete();
                    if (!TextUtils.equals(date, selectedDate)) return;
                    if (response.body() != null && response.body().success) {
                        doctorAdapter.setSelectedDate(selectedDate);
                        doctorAdapter.setData(response.body().data);
                        if (doctorAdapter.getItemCount() == 0) {
                            emptyView.show("", "暂无医生信息");
                        } else {
                            emptyView.hide();
                        }
                    } else {
                        showDoctorError();
                    }
                }
            });
        }
    }

    private void showDateError() {
        // Retry reloads the date strip with the loading overlay. If that succeeds, the doctors are
        // reloaded as well.
        emptyView.show(false, "获取医生信息失败", "", "重新获取", v -> loadDates(true));
    }

    private void showDoctorError() {
        // Retry reloads only the doctor list for the current selectedDate.
        emptyView.show(false, "获取医生信息失败", "", "重新获取", v -> loadDoctors());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deptName = getArguments().getString("deptName");
            hosId = getArguments().getString("hosId");
            deptId = getArguments().getString("deptId");
        }
    }

    /**
     * Time in milliseconds of the last accepted tap on the calendar button, used by the 800 ms
     * guard below.
     */
    long lastClickTime = 0;

    @Override
    protected View onCreateView() {
        View dataRoot = LayoutInflater.from(getContext()).inflate(R.layout.listview, null);
        LinearLayout headerRoot = dataRoot.findViewById(R.id.header);

        emptyView = dataRoot.findViewById(R.id.empty);
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        emptyView.hide();

        View header = LayoutInflater.from(getContext()).inflate(R.layout.appoint_header, null);
        View more = header.findViewById(R.id.right);
        more.setOnClickListener(v -> {
            // Taps within 800 ms of the last accepted one are ignored and do not move
            // lastClickTime. For example, after a tap accepted at 1000, a tap at 1500 is dropped
            // and one at 1900 goes through.
            if (System.currentTimeMillis() - lastClickTime < 800) {
                System.out.println("太快啦");
                return;
            }
            lastClickTime = System.currentTimeMillis();
            showCalendar();
        });
        // The calendar button is one seventh of the screen wide and 90 dp tall. On a screen 1080
        // pixels wide, integer division gives 154 pixels.
        int w = QMUIDisplayHelper.getScreenWidth(getContext()) / 7;
        more.setLayoutParams(new LinearLayout.LayoutParams(w, QMUIDisplayHelper.dp2px(getContext(), 90)));
        headerRoot.addView(header);

        //初始化顶部导航
        QMUITopBarLayout topBar = dataRoot.findViewById(R.id.topbar);
        QMUIAlphaImageButton backButton = topBar.addLeftBackImageButton();
        backButton.setOnClickListener(v -> {
            popBackStack();

        });
        topBar.setTitle(deptName);
        // The date strip lives in the inflated header, not in dataRoot, so it is looked up from
        // header.
        dateRecycler = header.findViewById(R.id.grid);

        refreshLayout = dataRoot.findViewById(R.id.refresh);
        refreshLayout.setStyle(CanRefreshLayout.UPPER, CanRefreshLayout.UPPER);
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While the full-screen loading state shows, a pull is ended at once and no new
                // request is made.
                if (emptyView.isLoading()) {
                    refreshLayout.refreshComplete();
                    return;
                }
                loadDoctors();
            }
        });

        doctorRecycler = dataRoot.findViewById(R.id.can_content_view);

        // Both adapters must exist before loadDates, whose callback fills dateAdapter and then
        // calls loadDoctors, which fills doctorAdapter.
        initDateList();
        initDoctorList();
        loadDates(true);

        return dataRoot;
    }

    /**
     * Fetches availability from today through four days later, which is five calendar days counted
     * inclusively.
     */
    private void loadDates(boolean showLoading) {
        if (showLoading) {
            emptyView.show(true);
        }
        Map<String, String> param = new HashMap<>();
        param.put("hospitalId", hosId);
        param.put("departmentId", deptId);
        Calendar start = Calendar.getInstance();
        String startDate = DateUtil.DATE_FORMAT.format(start.getTime());
        start.add(Calendar.DAY_OF_MONTH, 4);
        String endDate = DateUtil.DATE_FORMAT.format(start.getTime());
        param.put("beginDate", startDate);
        param.put("endDate", endDate);
        ApiClient.getApiClient().create(ApiInterface.class).sourceDate(ApiClient.makeParam(param)).enqueue(new Callback<Repo<List<SourceDate>>>() {
            @Override
            public void onFailure(Call<Repo<List<SourceDate>>> call, Throwable throwable) {
                showDateError();
            }

            @Override
            public void onResponse(Call<Repo<List<SourceDate>>> call, Response<Repo<List<SourceDate>>> response) {
                if (response.body() != null && response.body().success) {
                    // A synthetic all-doctors entry is put at position 0: flag 1, always available
                    // and already chosen. The strip therefore starts on it, and on the first load
                    // loadDoctors runs with an empty selectedDate and lists all doctors.
                    SourceDate sourceDate = new SourceDate();
                    sourceDate.setWeekDay("全部\n医生");
                    sourceDate.setFlag(1);
                    sourceDate.setStatus(true);
                    sourceDate.setChoose(true);
                    response.body().data.add(0, sourceDate);
                    dateAdapter.setData(response.body().data);

                    loadDoctors();
                } else {
                    showDateError();
                }
            }
        });
    }

    /**
     * Opens DocListFragment for the picked calendar day, with the same hospital and department
     * arguments as this screen.
     */
    private void openDocList(MonthItem.DayItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("date", item.getDate());
        bundle.putString("hosId", hosId);
        bundle.putString("deptId", deptId);
        bundle.putString("deptName", deptName);
        DocListFragment docListFragment = new DocListFragment();
        docListFragment.setArguments(bundle);
        startFragment(docListFragment);
    }
}
