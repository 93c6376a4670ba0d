/*
 * Shows one doctor's profile and bookable time slots, and runs booking a slot for a chosen
 * patient. Opening the screen loads the doctor, whose hospital and department ids then feed a
 * five-day date strip and the slot list for the selected day; a calendar button offers a longer
 * range in a bottom sheet. Choosing a slot from either list runs selectTime, which gets an MQTT
 * connection through BaseFragment, loads patients and shows a PatientPicker. After an optional
 * real-name check it posts a registration for today's slots or an appointment for later ones. The
 * result arrives as an ORDER_POST event on EventBus, which cancels a 20-second timeout, drops MQTT
 * and opens the order details, while submitting, mqttConnected and lastClickTime are shared across
 * these steps to block overlapping picks.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.canyinghao.canrecyclerview.CanRecyclerViewHeaderFooter;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.canyinghao.canrefresh.google.GoogleCircleHookRefreshView;
import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.CodeAdapter;
import com.cn.zenvalio.ntzy.adapter.DateAdapter;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewSpacesItemDecoration;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.cn.zenvalio.ntzy.hash.MapNavigator;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.face.FaceVerifier;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.fragment.order.OrderDetailFragment;
import com.cn.zenvalio.ntzy.models.CodeItem;
import com.cn.zenvalio.ntzy.models.DoctorItem;
import com.cn.zenvalio.ntzy.models.DoctorResult;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.cn.zenvalio.ntzy.models.MonthItem;
import com.cn.zenvalio.ntzy.models.PatientItem;
import com.cn.zenvalio.ntzy.models.SourceDate;
import com.cn.zenvalio.ntzy.models.SourceTime;
import com.cn.zenvalio.ntzy.widgets.CalendarDialog;
import com.cn.zenvalio.ntzy.widgets.PatientPicker;
import com.google.gson.internal.LinkedTreeMap;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.layout.QMUIPriorityLinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Holds view references found in onCreateView, ids read from arguments or from the doctor
 * response, and booking state; every request is an asynchronous Retrofit enqueue whose callbacks
 * update these fields on the main thread.
 */
public class RegisterFragment extends BaseFragment {

    /**
     * Header attached to timeList; it holds the doctor info views, the date strip, and the
     * calendar and more buttons.
     */
    private CanRecyclerViewHeaderFooter headerView;
    private CanRefreshLayout refreshLayout;

    private TextView hospitalLevelView;
    private TextView hospitalNameView;
    private TextView doctorTitleView;
    private TextView skillView;
    private QMUIEmptyView emptyView;
    private QMUIRadiusImageView doctorAvatar;

    private RecyclerView dateGrid;
    private RecyclerView timeList;
    private CodeAdapter codeAdapter;
    private DateAdapter dateAdapter;
    /**
     * Non-null only while a calendar dialog is open; its dismiss callback sets it back to null,
     * and onDaySelected acts only while it is still set.
     */
    private CalendarDialog calendarPopup;
    /**
     * The open picker, or null; onEvent pushes refreshed patient lists into it, and
     * showPatientPicker replaces any earlier one.
     */
    private PatientPicker patientPicker;
    /**
     * Created in onCreate and used only to schedule and cancel timeoutTask.
     */
    private Handler handler;

    /**
     * Created on the first showFaceVerify and reused after that.
     */
    private FaceVerifier faceHelper;

    private QMUIAlphaImageButton favButton;


    /**
     * Taken from the "id" argument; sent as doctorId in the doctor, date and slot requests, and as
     * id in the favorite requests.
     */
    private String doctorId = "";
    /**
     * Day whose slots fill timeList; it starts equal to initialDate and changes when a strip date
     * is tapped.
     */
    private String selectedDate;
    /**
     * First day of the date strip; loadSourceDates always requests this day through four days
     * later, so the strip window does not move when the selection changes.
     */
    private String initialDate;
    /**
     * Set with hospitalId by bindDoctor; both are null until the doctor loads, which is why the
     * date and slot loads start only from loadDoctor's success path.
     */
    private String departmentId;
    private String hospitalId;
    /**
     * Slot picked in selectTime, kept so loadPatients can hand it to the picker once MQTT and the
     * patient list are ready.
     */
    private CodeItem selectedCode;
    /**
     * Position of the chosen date in the strip; after a reload loadSourceDates marks the same
     * position, so the choice follows the position rather than the date string.
     */
    private int selectedDateIndex = 0;

    // 为 true 时表示 MQTT 已连接
    private boolean mqttConnected = false;

    /**
     * Shared by the slot list and the calendar button: a tap within 800 ms of the last accepted
     * tap on either is ignored. For example, taps at 1000 and 1500 ms keep only the first, while a
     * tap at 1900 ms is accepted.
     */
    private long lastClickTime = 0;


    /**
     * Fetches the account's patients with an empty parameter map and opens the picker for
     * selectedCode. Both callbacks clear submitting, which lets selectTime run again; a null body
     * throws inside the try and ends as the network toast.
     */
    private void loadPatients() {
        emptyView.show(true);
        Map<String, String> param = new HashMap<>();
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<List<PatientItem>>> call = api.patientList(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo<List<PatientItem>>>() {
            @Override
            public void onResponse(Call<Repo<List<PatientItem>>> call, Response<Repo<List<PatientItem>>> response) {
                // Cleared before the activity check, so a reply arriving after the screen has gone
                // still unlocks slot selection.
                submitting = false;
                if (getActivity() == null) {
                    return;
                }
                try {
                    emptyView.hide();
                    if (response.body().success) {
                        showPatientPicker(selectedCode, response.body().data);
                    } else {
                        UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
                    }
                } catch (Exception e) {
                    UiHelper.showTipOrToast(getContext(), "网络不佳");
                }
            }

            @Override
            public void onFailure(Call<Repo<List<PatientItem>>> call, Throwable t) {
                submitting = false;
                UiHelper.showTipOrToast(getContext(), "网络不佳");
                emptyView.hide();
            }
        });
    }

    /**
     * Loads the doctor and, only on success, binds it and loads the date strip, because bindDoctor
     * supplies the hospital and department ids those requests need. Both a rejection and a
     * transport failure show the same dialog, whose button leaves the screen.
     */
    private void loadDoctor() {
        emptyView.show(true);
        Map<String, String> param = new HashMap<>();
        param.put("doctorId", doctorId);

        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<DoctorItem>> call = api.doctorDetail(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo<DoctorItem>>() {
            @Override
            public void onResponse(Call<Repo<DoctorItem>> call, Response<Repo<DoctorItem>> response) {
                if (response.body() != null && response.body().success) {
                    bindDoctor(response.body().data);
                    // Passes false because loadDoctor's spinner is still showing; it is replaced
                    // later by the slot result or an error view.
                    loadSourceDates(false);
                } else {
                    emptyView.hide();
                    UiHelper.showMessageDialogWithAction(getContext(), "提示", "获取医生信息失败", (dialog, index) -> {
                        dialog.dismiss();
                        onBackPressed();
                    });
                }

            }

            @Override
            public void onFailure(Call<Repo<DoctorItem>> call, Throwable t) {
                if (getContext() == null) return;
                emptyView.hide();
                UiHelper.showMessageDialogWithAction(getContext(), "提示", "获取医生信息失败", (dialog, index) -> {
                    dialog.dismiss();
                    onBackPressed();
                });

            }
        });
    }

    /**
     * Removes the doctor from favorites and returns at once if the empty view already shows a
     * spinner, so a second tap during a request does nothing. On success the button becomes
     * unselected, which the click handler reads to choose add or cancel next time, and FAV_SUCCESS
     * is posted on the default EventBus.
     */
    private void cancelFavorite() {
        if (emptyView.isLoading()) return;
        emptyView.show(true);
        Map<String, String> param = new HashMap<>();
        param.put("id", doctorId);
        param.put("type", "2");
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo> call = api.delCollect(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (getContext() == null) return;
                if (response.body() == null) {
                    // A missing body is handled exactly like a transport failure, wrapped in an
                    // HttpException built from the response.
                    onFailure(call, new HttpException(response));
                    return;
                }
                emptyView.hide();
                if (response.body().success()) {
                    UiHelper.showTipOrToast(getActivity(), "取消收藏成功");
                    favButton.setSelected(false);
                    favButton.setImageResource(R.mipmap.icon_fav);
                    EventModel e = new EventModel();
                    e.code = EventModel.FAV_SUCCESS;
                    EventBus.getDefault().post(e);
                } else {
                    UiHelper.showTipDialog(getActivity(), response.body().message, emptyView);
                }
            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                if (getContext() == null) return;
                emptyView.hide();
                UiHelper.showTipOrToast(getActivity(), "网络不佳");
            }
        });
    }

    /**
     * Same guard and flow as cancelFavorite against the add endpoint; success marks the button
     * selected so the next tap cancels.
     */
    private void addFavorite() {
        if (emptyView.isLoading()) return;
        emptyView.show(true);
        Map<String, String> param = new HashMap<>();
        param.put("id", doctorId);
        param.put("type", "2");
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo> call = api.addCollect(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (getContext() == null) return;
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                emptyView.hide();
                if (response.body().success()) {
                    UiHelper.showTipOrToast(getActivity(), "收藏成功");
                    favButton.setSelected(true);
                    favButton.setImageResource(R.mipmap.icon_faved);
                } else {
                    UiHelper.showTipDialog(getActivity(), response.body().message, emptyView);
                }
            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                if (getContext() == null) return;
                emptyView.hide();
                UiHelper.showTipOrToast(getActivity(), "网络不佳");
            }
        });
    }

    /**
     * Asks whether the doctor is already a favorite. The button is re-enabled on any reply and
     * shows the favorited icon only when the call succeeds with data true; otherwise it keeps the
     * unselected icon set in onCreateView.
     */
    private void loadFavState() {
        Map<String, String> param = new HashMap<>();
        param.put("id", doctorId);
        param.put("type", "2");
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<Boolean>> call = api.favState(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo<Boolean>>() {
            @Override
            public void onResponse(Call<Repo<Boolean>> call, Response<Repo<Boolean>> response) {
                if (getContext() == null) return;
                favButton.setEnabled(true);
                if (response.body() != null && response.body().success() && response.body().data) {
                    favButton.setImageResource(R.mipmap.icon_faved);
                    favButton.setSelected(true);
                }
            }

            @Override
            public void onFailure(Call<Repo<Boolean>> call, Throwable t) {
                favButton.setEnabled(true);
                if (getContext() == null) return;
            }
        });
    }

    /**
     * Adds top spacing and starts the adapter with one blank CodeItem, the same leading entry
     * loadSourceTimes always puts first. A tap is dropped inside the 800 ms window, when
     * UiHelper.checkLoginRequired returns true, or while a spinner shows; otherwise the tapped
     * item goes to selectTime.
     */
    private void initTimeList() {
        HashMap<String, Integer> decorations = new HashMap<String, Integer>();
        decorations.put("top_decoration", 1);
        timeList.addItemDecoration(new RecyclerViewSpacesItemDecoration(decorations));
        List<CodeItem> list = new ArrayList<CodeItem>();
        list.add(new CodeItem());
        codeAdapter = new CodeAdapter(getActivity(), list);
        timeList.setAdapter(codeAdapter);
        codeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (System.currentTimeMillis() - lastClickTime < 800L) {
                    System.out.println("太快啦");
                    return;
                } else {
                    lastClickTime = System.currentTimeMillis();
                }
                if (UiHelper.checkLoginRequired(getActivity(), true)) return;
                if (emptyView.isLoading()) return;
                selectTime(codeAdapter.getItem(position));
            }

        });
    }

    /**
     * Sets up the horizontal strip with an empty list that loadSourceDates fills. A tap counts
     * only on a date that is not already chosen and whose status is true: it unchecks the first
     * chosen date found, marks the new one, records its index and date, and reloads that day's
     * slots with a spinner.
     */
    private void initDateGrid() {
        ArrayList<SourceDate> data = new ArrayList<>();
        dateAdapter = new DateAdapter(getActivity(), data, false);
        dateGrid.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        dateAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SourceDate date = dateAdapter.getItem(position);
                if (!date.isChoose() && date.isStatus()) {
                    for (int i = 0; i < dateAdapter.getItemCount(); i++) {
                        if (dateAdapter.getItem(i).isChoose()) {
                            dateAdapter.getItem(i).setChoose(false);
                            break;
                        }
                    }
                    date.setChoose(true);
                    selectedDateIndex = position;
                    dateAdapter.notifyDataSetChanged();
                    selectedDate = date.getDate();
                    loadSourceTimes(true);
                }
            }
        });
        dateGrid.setAdapter(dateAdapter);
    }

    /**
     * Requests availability from today to the end of next month and opens a CalendarDialog fed a
     * map from date string to status. Picking a day loads its slots into a bottom sheet, leaving
     * the strip and timeList as they were.
     */
    private void loadCalendar() {
        emptyView.show(true);
        Calendar calendar = Calendar.getInstance();
        String beginDate = DateUtil.DATE_FORMAT.format(calendar.getTime());
        // Calendar.add clamps the day, so on the 31st a step into a 30-day month lands on the
        // 30th; the day of month is then set from DateUtil.getMaxDay for that date.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, DateUtil.getMaxDay(calendar.getTime()));
        String endDate = DateUtil.DATE_FORMAT.format(calendar.getTime());
        Map<String, String> param = new HashMap<>();
        param.put("hospitalId", hospitalId);
        param.put("departmentId", departmentId);
        param.put("beginDate", beginDate);
        param.put("endDate", endDate);
        param.put("doctorId", doctorId);
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<List<SourceDate>>> call = api.sourceDate(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo<List<SourceDate>>>() {
            @Override
            public void onResponse(Call<Repo<List<SourceDate>>> call, Response<Repo<List<SourceDate>>> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                emptyView.hide();
                if (response.body().success) {
                    Map<String, Boolean> map = new HashMap<>();
                    // A later entry with the same date string overwrites an earlier one in the
                    // map.
                    for (SourceDate date : response.body().data) {
                        map.put(date.getDate(), date.isStatus());
                    }
                    calendarPopup = new CalendarDialog();
                    calendarPopup.setup(getActivity(), map, new CalendarDialog.Listener() {
                        @Override
                        public void onDaySelected(MonthItem.DayItem item) {
                            if (calendarPopup != null) {
                                loadTimesForDate(item.getDate());
                                calendarPopup.dismiss();
                            }
                        }

                        @Override
                        public void dismiss() {
                            calendarPopup = null;
                        }
                    });
                    calendarPopup.show();
                } else {
                    UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
                }
            }

            @Override
            public void onFailure(Call<Repo<List<SourceDate>>> call, Throwable t) {
                emptyView.hide();
                UiHelper.showTipOrToast(getContext(), "网络不佳");
            }
        });
    }

    /**
     * Registers for EventBus here and unregisters in onDestroy, so events reach the fragment for
     * its whole life, not only while its view exists. Both selectedDate and initialDate start from
     * the "date" argument, and without arguments the screen backs out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        handler = new Handler();
        if (getArguments() != null) {
            selectedDate = initialDate = getArguments().getString("date");
            doctorId = getArguments().getString("id");
        } else {
            onBackPressed();
        }
    }

    /**
     * Wires the views and starts loading. Both adapters are created before loadDoctor runs, since
     * its success path ends in callbacks that fill dateAdapter and codeAdapter.
     */
    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.linear_recycle, null);
        emptyView = root.findViewById(R.id.empty);
        emptyView.hide();
        timeList = root.findViewById(R.id.can_content_view);
        headerView = root.findViewById(R.id.header);
        refreshLayout = root.findViewById(R.id.refresh);
        doctorAvatar = root.findViewById(R.id.image);
        doctorTitleView = headerView.findViewById(R.id.title);
        hospitalLevelView = headerView.findViewById(R.id.tip);
        hospitalNameView = headerView.findViewById(R.id.name);
        skillView = headerView.findViewById(R.id.desc);
        headerView.findViewById(R.id.right).setOnClickListener(v -> {
            if (System.currentTimeMillis() - lastClickTime < 800L) {
                System.out.println("太快啦");
                return;
            } else {
                lastClickTime = System.currentTimeMillis();
            }
            loadCalendar();
        });

        QMUITopBarLayout bar = root.findViewById(R.id.topbar);
        bar.addLeftBackImageButton().setOnClickListener(v -> {
            popBackStack();
        });

        bar.setTitle("医生详情");

        favButton = bar.addRightImageButton(R.mipmap.icon_fav, 0);
        favButton.setOnClickListener(v -> {
            if (UiHelper.checkLoginRequired(getActivity(), true)) return;
            if (favButton.isSelected()) {
                cancelFavorite();
            } else {
                addFavorite();
            }
        });

        dateGrid = headerView.findViewById(R.id.grid);
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // While another request shows the spinner, the pull ends at once instead of
                // starting a second date load.
                if (emptyView.isLoading()) {
                    refreshLayout.refreshComplete();
                    return;
                }
                // Refresh keeps initialDate and selectedDateIndex, so the strip reloads the same
                // window and re-marks the same position.
                loadSourceDates(false);
            }
        });
        refreshLayout.setStyle(CanRefreshLayout.UPPER, CanRefreshLayout.UPPER);
        GoogleCircleHookRefreshView refreshHeader = root.findViewById(R.id.can_refresh_header);
        refreshHeader.setZ(100);
        timeList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        headerView.attachTo(timeList, true);
        initDateGrid();
        initTimeList();
        loadDoctor();
        // The favorite state is fetched only when checkLoginRequired with false returns false; the
        // button stays disabled until the reply, so a tap cannot act on a state that has not been
        // read yet.
        if (!UiHelper.checkLoginRequired(getContext(), false)) {
            favButton.setEnabled(false);
            loadFavState();
        }
        return root;
    }

    /**
     * Removing timeoutTask stops a pending timeout from showing its toast and tearing down MQTT
     * after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Runs on the main thread for each EventModel posted on the default bus and acts on four
     * codes; any other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventModel msg) {
        // The patient list changed elsewhere: it is reloaded and, if a picker is open, its list is
        // replaced in place rather than a new picker being opened.
        if (msg.code == EventModel.PATIENT_REFERSH) {
            emptyView.show(true);
            Map<String, String> param = new HashMap<>();
            ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
            Call<Repo<List<PatientItem>>> call = api.patientList(ApiClient.makeParam(param));
            call.enqueue(new Callback<Repo<List<PatientItem>>>() {
                @Override
                public void onResponse(Call<Repo<List<PatientItem>>> call, Response<Repo<List<PatientItem>>> response) {
                    if (getActivity() == null) {
                        return;
                    }
                    try {
                        emptyView.hide();
                        if (response.body().success) {
                            if (patientPicker != null) {
                                patientPicker.setPatients(response.body().data);
                            }
                        } else {
                            UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
                        }
                    } catch (Exception e) {
                        UiHelper.showTipOrToast(getContext(), "网络不佳");
                    }
                }

                @Override
                public void onFailure(Call<Repo<List<PatientItem>>> call, Throwable t) {
                    UiHelper.showTipOrToast(getContext(), "网络不佳");
                    emptyView.hide();
                }
            });
        } else if (msg.code == EventModel.ORDER_POST) {
            // The timeout, spinner and MQTT link are cleared before the payload is read, so they
            // reset even if the JSON below fails to parse.
            handler.removeCallbacks(timeoutTask);
            emptyView.hide();
            disconnectMqtt();
            mqttConnected = false;
            try {
                // The payload is a JSON string under "data" in the bundle. Code "0" shows msg as a
                // toast and code "1" treats data as the order id; any other code, or a parse error
                // caught below, shows nothing.
                JSONObject json = new JSONObject(msg.bundle.getString("data"));
                if ("0".equals(json.optString("code"))) {
                    showToast(json.optString("msg"));
                } else if ("1".equals(json.optString("code"))) {
                    String orderId = json.optString("data");
                    Bundle bundle = new Bundle();
                    bundle.putString("id", orderId);
                    OrderDetailFragment fragment = new OrderDetailFragment();
                    fragment.setArguments(bundle);
                    startFragment(fragment);
                    // The strip reloads with a spinner so slot availability reflects the new
                    // booking, and ORDER_REFERSH is posted on the bus.
                    loadSourceDates(true);
                    EventModel e = new EventModel();
                    e.code = EventModel.ORDER_REFERSH;
                    EventBus.getDefault().post(e);
                }
            } catch (Exception e) {

            }
        } else if (msg.code == EventModel.LOGIN_SUCCESS) {
            // Re-fetches the favorite state once a login completes.
            loadFavState();
        } else if (msg.code == EventModel.ORDER_CANCEL) {
            // This branch tears down like 10006 but shows nothing. mqttConnected and the spinner
            // are reset and MQTT is disconnected.
            handler.removeCallbacks(timeoutTask);
            emptyView.hide();
            disconnectMqtt();
            mqttConnected = false;
        }
    }

    /**
     * Clears both flags, so the next slot tap starts a fresh connection attempt, and shows a
     * connection error.
     */
    @Override
    protected void onMqttFailed() {
        super.onMqttFailed();
        mqttConnected = false;
        submitting = false;
        if (!mqttConnected) {
            UiHelper.showTipOrToast(getActivity(), "EMQ连接失败，请稍后再试");
        }
    }

    /**
     * Continues the flow started by selectTime once the connection is reported up; submitting
     * stays set until loadPatients answers.
     */
    @Override
    protected void onMqttSucceeded() {
        super.onMqttSucceeded();
        mqttConnected = true;
        loadPatients();
    }

    private void showToast(String msg) {
        UiHelper.showTipOrToast(getContext(), msg);
    }

    /**
     * Requests the five days from initialDate to initialDate plus four, marks the entry at
     * selectedDateIndex as chosen and loads slots for selectedDate. For example, an initialDate on
     * the 29th of a 30-day month gives an end date on the 3rd of the next month. If initialDate
     * fails to parse, the stack trace is printed and the end date is counted from now.
     */
    private void loadSourceDates(boolean showLoading) {
        if (showLoading) {
            emptyView.show(true);
        }
        Map<String, String> param = new HashMap<>();
        param.put("hospitalId", hospitalId);
        param.put("departmentId", departmentId);
        param.put("beginDate", initialDate);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(DateUtil.DATE_FORMAT.parse(initialDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.add(Calendar.DAY_OF_MONTH, 4);
        param.put("endDate", DateUtil.DATE_FORMAT.format(calendar.getTime()));
        param.put("doctorId", doctorId);

        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<List<SourceDate>>> call = api.sourceDate(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo<List<SourceDate>>>() {
            @Override
            public void onResponse(Call<Repo<List<SourceDate>>> call, Response<Repo<List<SourceDate>>> response) {
                refreshLayout.refreshComplete();
                if (response.body() != null && response.body().success) {
                    //选中上次选择的日期
                    if (response.body().data.size() > 0) {
                        try {
                            // An index past the end of a shorter list throws, and the catch leaves
                            // every date unchosen.
                            response.body().data.get(selectedDateIndex).setChoose(true);
                        } catch (Exception e) {
                        }
                    }
                    // Slots load without their own spinner, so the empty view keeps its current
                    // state until they arrive.
                    dateAdapter.setData(response.body().data);
                    loadSourceTimes(false);
                } else {
                    showDateLoadError();
                }
            }

            @Override
            public void onFailure(Call<Repo<List<SourceDate>>> call, Throwable t) {
                showDateLoadError();
                refreshLayout.refreshComplete();
            }
        });
    }

    /**
     * Both error views show the same text; the retry button reruns whichever load failed, this
     * time with a spinner.
     */
    private void showDateLoadError() {
        emptyView.show(false, "获取号源信息失败", "", "重新获取", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSourceDates(true);
            }
        });
    }

    private void showTimeLoadError() {
        emptyView.show(false, "获取号源信息失败", "", "重新获取", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSourceTimes(true);
            }
        });
    }

    /**
     * Loads slots for selectedDate alone, using it as both begin and end date, and rebuilds
     * timeList. Only the first DoctorResult's time list is used.
     */
    private void loadSourceTimes(boolean showLoading) {
        if (showLoading) {
            emptyView.show(true);
        }
        Map<String, String> param = new HashMap<>();

        param.put("hospitalId", hospitalId);
        param.put("departmentId", departmentId);
        param.put("beginDate", selectedDate);
        param.put("endDate", selectedDate);
        param.put("doctorId", doctorId);


        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<List<DoctorResult>>> call = api.sourceDoctor(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo<List<DoctorResult>>>() {
            @Override
            public void onResponse(Call<Repo<List<DoctorResult>>> call, Response<Repo<List<DoctorResult>>> response) {
                refreshLayout.refreshComplete();
                try {
                    if (response.body().success) {
                        // Builds a blank leading CodeItem, then each slot as a type 1 item with a
                        // blank CodeItem between neighbours. Three slots give blank, s1, blank,
                        // s2, blank, s3, which is six items or 2n for n slots, and no slots give
                        // one item.
                        List<CodeItem> items = new ArrayList<>();
                        CodeItem first = new CodeItem();
                        items.add(first);
                        if (response.body().data.size() > 0) {
                            List<SourceTime> times = response.body().data.get(0).getTimeList();
                            for (int i = 0; i < times.size(); i++) {
                                CodeItem item = new CodeItem();
                                item.setType(1);
                                item.setSourceTime(times.get(i));
                                items.add(item);
                                if (i != times.size() - 1) {
                                    items.add(new CodeItem());
                                }
                            }
                        }
                        codeAdapter.setData(items);
                        // A single item means only the leading blank is there, so the no-slots
                        // message is shown.
                        if (codeAdapter.getItemCount() <= 1) {
                            emptyView.show("", "暂无号源信息");
                        } else {
                            emptyView.hide();
                        }
                    } else {
                        showTimeLoadError();
                    }
                } catch (Exception e) {
                    // A null body or null data lands here and shows the retry view.
                    showTimeLoadError();
                }
            }

            @Override
            public void onFailure(Call<Repo<List<DoctorResult>>> call, Throwable t) {
                showTimeLoadError();
                refreshLayout.refreshComplete();
            }
        });
    }

    /**
     * Posts a same-day registration for the patient and slot with a waiting spinner, returning at
     * once if a spinner already shows. Success only starts the 20-second timeout: the spinner
     * stays up until ORDER_POST or the timeout clears it. Rejections show the server message in a
     * dialog.
     */
    private void submitRegistration(CodeItem codeItem, PatientItem patientItem) {
        if (emptyView.isLoading()) return;
        emptyView.show(true, "", "请求中，请稍后", null,null);
        Map<String, String> param = new HashMap<>();
        param.put("patientId", patientItem.getId());
        param.put("sourceNumberId", codeItem.getSourceTime().getSourceId());
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo> call = api.registered(ApiClient.makeParam(param));

        call.enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().success()) {
                    startTimeout();
                } else {
                    emptyView.hide();
                    UiHelper.showMessageDialog(getContext(), "提示", response.body().message);
                }
            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                emptyView.hide();
                UiHelper.showMessageDialog(getContext(), "提示", "网络不佳");
            }
        });

    }

    /**
     * Measures the text with the view's paint at a width of the screen minus four times the text
     * size minus 60 dp, then either shortens it with "..." or shows it whole. Example: a 1080 px
     * screen, 42 px text and 60 dp at density 3 give 1080 - 168 - 180 = 732 px.
     */
    private void setEllipsizedText(Context context, TextView tv, int maxLine, String text) {
        TextPaint paint = tv.getPaint();
        int layoutWidth = QMUIDisplayHelper.getScreenWidth(context) - (int) (paint.getTextSize() * 4) - QMUIDisplayHelper.dp2px(context, 60);
        StaticLayout layout = new StaticLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        if (layout.getLineCount() > maxLine) {
            // The text is cut at the start of line maxLine, minus one more character and then 8
            // more, and "..." is appended. For example, if line 2 starts at index 40, then 40 - 1
            // - 8 = 31 characters are kept; if it starts before index 9, none are.
            String str = text.substring(0, Math.max(0, layout.getLineStart(maxLine) - 1 - 8)) + "...";
            tv.setText(new SpannableString(str));
            tv.setSelected(true);
        } else {
            tv.setText(text);
            tv.setOnClickListener(null);
        }
    }

    // 提交后 20 秒内未收到结果则视为提交失败
    private final Runnable timeoutTask = () -> {
        // Clears the spinner, both flags and the MQTT link, leaving the screen ready for another
        // slot pick.
        emptyView.hide();
        UiHelper.showTipOrToast(getContext(), "提交失败");
        mqttConnected = false;
        submitting = false;
        disconnectMqtt();
    };

    /**
     * Removing any pending timeout first keeps at most one scheduled, so each new submission
     * restarts the full 20 seconds.
     */
    private void startTimeout() {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 20000);
    }

    /**
     * Re-reads the user's info before booking for an account not marked as authenticated. If
     * isAuthentication is present and not "0", the cached person is refreshed and saved, the slot
     * is booked by the same-day rule and the picker closes. Otherwise a dialog leads to the
     * appuser route with needFace set when there is no ID card, or to face liveness when there is
     * one, and the picker stays open.
     */
    private void checkAuthThenBook(CodeItem codeItem, PatientItem patientItem) {
        HashMap<String, String> param = new HashMap<>();
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo> call = api.userInfo(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (getActivity() == null)
                    return;
                try {
                    if (response.body().success) {
                        // Repo's data field carries no concrete type here, so Gson delivers the
                        // JSON object as a LinkedTreeMap.
                        LinkedTreeMap<String, Object> res = (LinkedTreeMap<String, Object>) response.body().data;
                        if (res.containsKey("isAuthentication") && !res.get("isAuthentication").toString().equals("0")) {
                            MyApplication.getInstance().getPerson().initData(res);
                            MyApplication.getInstance().savePerson(MyApplication.getInstance().getPerson());
                            //当日号源走挂号接口，否则走预约接口
                            if (DateUtil.DATE_FORMAT.format(new Date()).equals(codeItem.getSourceTime().getSourceDate())) {
                                submitRegistration(codeItem, patientItem);
                            } else {
                                makeAppointment(codeItem, patientItem);
                            }
                            patientPicker.dismiss();
                        } else {
                            UiHelper.showMessageDialogWithAction(getContext(), "提示",
                                    TextUtils.isEmpty(MyApplication.getInstance().getPerson().getIdCard()) ?
                                            "尚未完善身份证信息，请先完善" : "尚未实名认证，开始实名认证吗？", new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                            if (TextUtils.isEmpty(MyApplication.getInstance().getPerson().getIdCard())) {
                                                Map map = MyApplication.getInstance().getPerson().toMap();
                                                map.put("needFace", true);
                                                MapNavigator.navigate(getContext(), "appuser", map);
                                            } else {
                                                showFaceVerify();
                                            }
                                        }
                                    });
                        }
                    } else {
                        UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
                    }
                } catch (Exception e) {
                    UiHelper.showTipOrToast(getContext(), "网络不佳");
                }
            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                UiHelper.showTipOrToast(getContext(), "网络不佳");
            }

        });
    }

    /**
     * Starts liveness with the cached person's name and ID card; the helper is kept so repeated
     * attempts reuse one FaceVerifier.
     */
    private void showFaceVerify() {
        if (faceHelper == null) {
            faceHelper = new FaceVerifier(getActivity());
        }
        faceHelper.startLiveness(MyApplication.getInstance().getPerson().getName(), MyApplication.getInstance().getPerson().getIdCard(), false);
    }

    /**
     * Stores the hospital and department ids that later requests need, then fills the header. The
     * title is the name, two spaces and the title: with a three-character name, characters 0 to 3
     * are scaled by 1.2 and the rest, from the two spaces on, is gray. The skill text is cut to
     * two lines, and the more button passes the full skill and introduction to the docInfo route.
     */
    private void bindDoctor(DoctorItem item) {
        departmentId = item.getDeptId();
        hospitalId = item.getHospitalId();
        Glide.with(getActivity()).load(item.getDoctorHeadImg()).apply(UiHelper.doctorImageOptions()).into(doctorAvatar);
        SpannableString title = new SpannableString(String.format("%s  %s", item.getDoctorName(), item.getDoctorTitle()));
        title.setSpan(new RelativeSizeSpan(1.2f), 0, item.getDoctorName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.qmui_config_color_gray_5)), item.getDoctorName().length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        doctorTitleView.setText(title);

        if (!TextUtils.isEmpty(item.getHospitalLevel())) {
            hospitalLevelView.setText(item.getHospitalLevel());
            hospitalLevelView.setVisibility(View.VISIBLE);
        } else {
            hospitalLevelView.setVisibility(View.GONE);
        }
        hospitalNameView.setText(item.getHospitalName());
        headerView.findViewById(R.id.more).setOnClickListener(view -> {
            Map<String, Object> param = new HashMap<>();
            param.put("skill", item.getDoctorSkill());
            param.put("introdution", item.getDoctorIntrodution());
            MapNavigator.navigate(getContext(),"docInfo",param);
        });
        setEllipsizedText(getContext(), skillView, 2, item.getDoctorSkill());
    }

    /**
     * Loads one calendar day's slots into the same blank-separated list as loadSourceTimes, but
     * shows them in a bottom sheet instead of timeList, so selectedDate and the strip stay
     * unchanged.
     */
    private void loadTimesForDate(String date) {
        emptyView.show(true);
        Map<String, String> param = new HashMap<>();
        param.put("hospitalId", hospitalId);
        param.put("departmentId", departmentId);
        param.put("beginDate", date);
        param.put("endDate", date);
        param.put("doctorId", doctorId);
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<List<DoctorResult>>> call = api.sourceDoctor(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo<List<DoctorResult>>>() {
            @Override
            public void onResponse(Call<Repo<List<DoctorResult>>> call, Response<Repo<List<DoctorResult>>> response) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    emptyView.hide();
                    if (response.body().success) {
                        List<CodeItem> items = new ArrayList<>();
                        CodeItem first = new CodeItem();
                        items.add(first);
                        List<SourceTime> times = response.body().data.get(0).getTimeList();
                        for (int i = 0; i < times.size(); i++) {
                            CodeItem item = new CodeItem();
                            item.setType(1);
                            item.setSourceTime(times.get(i));
                            items.add(item);
                            if (i != times.size() - 1) {
                                items.add(new CodeItem());
                            }
                        }
                        showTimeSheet(date, items);
                    } else {
                        UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
                    }
                } catch (Exception e) {
                    UiHelper.showTipOrToast(getContext(), "网络不佳");
                }
            }

            @Override
            public void onFailure(Call<Repo<List<DoctorResult>>> call, Throwable t) {
                UiHelper.showTipOrToast(getContext(), "网络不佳");
                emptyView.hide();
            }
        });
    }

    /**
     * Shows the day's slots in a bottom sheet whose list is half the screen height; tapping a slot
     * closes the sheet and hands the slot to selectTime, the same entry point timeList uses.
     */
    private void showTimeSheet(String date, List<CodeItem> items) {
        QMUIBottomSheet bottomSheet = new QMUIBottomSheet(getActivity());
        bottomSheet.addContentView(LayoutInflater.from(getActivity()).inflate(R.layout.code_sheet, null),
                new QMUIPriorityLinearLayout.LayoutParams(QMUIPriorityLinearLayout.LayoutParams.MATCH_PARENT, QMUIPriorityLinearLayout.LayoutParams.MATCH_PARENT));
        bottomSheet.findViewById(R.id.button1).setOnClickListener(v -> bottomSheet.dismiss());
        TextView tv = bottomSheet.findViewById(R.id.date);
        tv.setText(date);
        RecyclerView rv = bottomSheet.findViewById(R.id.list);
        rv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, QMUIDisplayHelper.getScreenHeight(getActivity()) / 2));
        rv.setLayoutManager(new LinearLayoutManager(bottomSheet.getContext(), LinearLayoutManager.VERTICAL, false));
        CodeAdapter sheetAdapter = new CodeAdapter(getActivity(), items);

        sheetAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                bottomSheet.dismiss();
                selectTime(sheetAdapter.getItem(position));
            }

        });

        rv.setAdapter(sheetAdapter);
        bottomSheet.show();
    }

    /**
     * Set by selectTime and cleared by loadPatients' callbacks, onMqttFailed and timeoutTask;
     * while it is set, further slot picks are ignored.
     */
    boolean submitting = false;

    /**
     * Entry point for booking a slot. It stores the slot, then either asks BaseFragment to connect
     * MQTT, with onMqttSucceeded going on to loadPatients, or, when already connected, loads
     * patients directly.
     */
    private void selectTime(CodeItem item) {
        if (submitting) return;
        submitting = true;
        selectedCode = item;
        if (!mqttConnected) {
            connectMqtt();
        } else {
            loadPatients();
        }
    }

    /**
     * Dismisses and drops any earlier picker before opening a new one for the slot. Choosing a
     * patient goes through checkAuthThenBook when logged in but not authenticated; otherwise it
     * books by the same-day rule and closes the picker. The picker's dismiss callback clears the
     * field.
     */
    private void showPatientPicker(final CodeItem codeItem, List<PatientItem> patients) {
        if (patientPicker != null) {
            patientPicker.dismiss();
            patientPicker = null;
        }
        patientPicker = new PatientPicker();
        patientPicker.setContext(getContext());
        patientPicker.setListener(new PatientPicker.Listener() {
            @Override
            public void onPatientSelected(PatientItem patientItem) {
                if (MyApplication.getInstance().isLoggedIn() && !MyApplication.getInstance().getPerson().getIsAuthentication()) {
                    checkAuthThenBook(codeItem, patientItem);
                } else {
                    //当日号源走挂号接口，否则走预约接口
                    if (DateUtil.DATE_FORMAT.format(new Date()).equals(codeItem.getSourceTime().getSourceDate())) {
                        submitRegistration(codeItem, patientItem);
                    } else {
                        makeAppointment(codeItem, patientItem);
                    }
                    patientPicker.dismiss();
                }
            }

            @Override
            public void dismiss() {
                patientPicker = null;
            }
        });
        patientPicker.init(getActivity(), codeItem);
        patientPicker.setPatients(patients);
        patientPicker.show();
    }

    /**
     * Posts an appointment for a slot on a later day; the same spinner guard and timeout as
     * submitRegistration apply, but rejections show as a toast rather than a dialog.
     */
    private void makeAppointment(CodeItem item, PatientItem patientItem) {
        if (emptyView.isLoading()) return;
        emptyView.show(true, "请求中，请稍后", "", null,null);
        Map<String, String> param = new HashMap<>();
        param.put("patientId", patientItem.getId());
        param.put("sourceNumberId", item.getSourceTime().getSourceId());
        ApiInterface api = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo> call = api.appointment(ApiClient.makeParam(param));
        call.enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().success()) {
                    startTimeout();
                } else {
                    emptyView.hide();
                    UiHelper.showTipOrToast(getContext(), response.body().message);
                }
            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                emptyView.hide();
                UiHelper.showTipOrToast(getContext(), "网络不佳");
            }
        });
    }


}
