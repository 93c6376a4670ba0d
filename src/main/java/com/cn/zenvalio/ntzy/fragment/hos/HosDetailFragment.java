/*
 * Shows one hospital's details: onCreateView wires the layout, then loadDetail fetches the
 * hospital for the "id" argument and fills the title, description, picture, tag chips, a
 * three-column department grid and a map marker. Tapping a department opens AppointmentFragment
 * with the hospital and department ids. The top-bar favorite button toggles through addFavorite
 * and removeFavorite, and its selected state is the screen's record of whether the hospital is
 * favored; loadFavState sets that state at start and again after a login event. The shared
 * emptyView acts as a loading or error overlay and blocks a favorite request while another is
 * running. Map lifecycle calls are forwarded to the MapView, and the EventBus registration made in
 * onCreate is removed in onDestroy.
 */
package com.cn.zenvalio.ntzy.fragment.hos;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.TypeGridAdapter;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewSpacesItemDecoration;
import com.cn.zenvalio.ntzy.hash.MapNavigator;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.fragment.BaseFragment;
import com.cn.zenvalio.ntzy.models.EventModel;
import com.cn.zenvalio.ntzy.models.HospitalData;
import com.cn.zenvalio.ntzy.models.SimpleItem;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIFloatLayout;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class HosDetailFragment extends BaseFragment {

    /**
     * Department grid; its spacing, three-column layout and adapter are set in onCreateView and
     * after the detail loads.
     */
    RecyclerView gridView;
    /**
     * Read from the "id" argument; sent as "id" to the favorite endpoints and as "hospitalId" to
     * the detail endpoint.
     */
    private String hosId;
    private TextView titleView;
    private TextView descView;
    private ImageView picView;
    private QMUIFloatLayout tipLayout;
    /**
     * Stays null until a detail request succeeds, so the two navigation buttons check it and do
     * nothing before then.
     */
    private HospitalData hospital;
    /**
     * Its selected flag decides which request a tap sends: selected calls removeFavorite,
     * unselected calls addFavorite.
     */
    private QMUIAlphaImageButton favButton;
    private MapView mapView;
    /**
     * Created once when the field is initialised, reused for the marker, and recycled in
     * onDestroy.
     */
    private BitmapDescriptor locationIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_location);
    private BaiduMap baiduMap;
    private NestedScrollView scrollView;
    private View rootView;

    /**
     * Ignored while the overlay is loading, so a second tap during a running request sends
     * nothing; the overlay stays up until the callback hides it.
     */
    private void removeFavorite() {
        if (emptyView.isLoading()) {
            return;
        }

        emptyView.show(true);

        Map<String, String> params = new HashMap<>();
        params.put("id", hosId);
        // addFavorite and loadFavState send the same "type" value, so all three favorite calls use
        // the same id and type pair.
        params.put("type", "1");

        ApiClient.getApiClient().create(ApiInterface.class).delCollect(ApiClient.makeParam(params)).enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                // The callback can arrive after the fragment is detached, when views and
                // getActivity() must not be used, so it returns early.
                if (getContext() == null) {
                    return;
                }
                emptyView.hide();
                UiHelper.showTipOrToast(getActivity(), "网络不佳");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (getContext() == null) {
                    return;
                }
                if (response.body() == null) {
                    // Retrofit gives a null body for an unsuccessful HTTP status; routing it to
                    // onFailure hides the overlay and shows the same network toast.
                    onFailure(call, new HttpException(response));
                    return;
                }
                emptyView.hide();
                if (response.body().success()) {
                    UiHelper.showTipOrToast(getActivity(), "取消收藏成功");
                    // Clearing the selected flag makes the next tap take the addFavorite branch.
                    favButton.setSelected(false);
                    favButton.setImageResource(R.mipmap.icon_fav);
                    EventModel model = new EventModel();
                    model.code = EventModel.FAV_SUCCESS;
                    // Posted after a removal so other subscribers can react; this fragment's own
                    // onEvent acts only on LOGIN_SUCCESS and ignores it.
                    EventBus.getDefault().post(model);

                } else {
                    UiHelper.showTipDialog(getActivity(), response.body().message, emptyView);
                }
            }
        });
    }

    /**
     * Mirrors removeFavorite with the addCollect call; on success it marks the button selected so
     * the next tap removes the favorite.
     */
    private void addFavorite() {
        if (emptyView.isLoading()) {
            return;
        }

        emptyView.show(true);

        Map<String, String> params = new HashMap<>();
        params.put("id", hosId);
        params.put("type", "1");

        ApiClient.getApiClient().create(ApiInterface.class).addCollect(ApiClient.makeParam(params)).enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                if (getContext() == null) {
                    return;
                }
                emptyView.hide();
                UiHelper.showTipOrToast(getActivity(), "网络不佳");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                if (getContext() == null) {
                    return;
                }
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
        });
    }

    /**
     * Shows no overlay and has no loading guard. The caller disables the button first, and both
     * callbacks enable it again. The button is marked favored only when the body is non-null,
     * successful and its data is true; otherwise the button is left as it is.
     */
    private void loadFavState() {
        Map<String, String> params = new HashMap<>();
        params.put("id", hosId);
        params.put("type", "1");

        ApiClient.getApiClient().create(ApiInterface.class).favState(ApiClient.makeParam(params)).enqueue(new Callback<Repo<Boolean>>() {
            @Override
            public void onFailure(Call<Repo<Boolean>> call, Throwable t) {
                favButton.setEnabled(true);
                if (getContext() == null) {
                    return;
                }
            }

            @Override
            public void onResponse(Call<Repo<Boolean>> call, Response<Repo<Boolean>> response) {
                if (getContext() == null) {
                    return;
                }
                favButton.setEnabled(true);
                if (response.body() != null && response.body().success() && response.body().data) {
                    favButton.setImageResource(R.mipmap.icon_faved);
                    favButton.setSelected(true);
                }
            }
        });
    }

    /**
     * Must be assigned before loadDetail or any favorite tap, because all of them call show, hide
     * or isLoading on it.
     */
    QMUIEmptyView emptyView;

    /**
     * TextUtils.isEmpty covers both null and "", so without an id nothing is requested and the
     * content stays hidden.
     */
    private void loadDetail() {
        if (TextUtils.isEmpty(hosId)) {
            return;
        }

        emptyView.show(true);

        Map<String, String> params = new HashMap<>();
        params.put("hospitalId", hosId);

        ApiClient.getApiClient().create(ApiInterface.class).hosDetail(ApiClient.makeParam(params)).enqueue(new Callback<Repo<HospitalData>>() {
            @Override
            public void onFailure(Call<Repo<HospitalData>> call, Throwable t) {
                if (getContext() == null) {
                    return;
                }
                showLoadError();
            }

            @Override
            public void onResponse(Call<Repo<HospitalData>> call, Response<Repo<HospitalData>> response) {
                if (getContext() == null) {
                    return;
                }
                // The overlay is hidden first; the else branch brings it back in its error form.
                emptyView.hide();
                if (response.body() != null && response.body().success()) {
                    hospital = response.body().data;
                    // The content root becomes visible here and nowhere else, so after a failed
                    // load only the error overlay is shown.
                    rootView.setVisibility(View.VISIBLE);
                    titleView.setText(hospital.getHospitalName());
                    descView.setText(hospital.getRemark());
                    Glide.with(getActivity()).load(hospital.getPicUrl()).apply(UiHelper.defaultImageOptions()).into(picView);

                    // A non-empty level name comes first as a red chip, then one blue chip for
                    // each type. For example, a level name plus two types gives three chips: red,
                    // blue, blue.
                    List<SimpleItem> list = new ArrayList<>();

                    if (!TextUtils.isEmpty(hospital.getHospitalLevelName())) {
                        SimpleItem item = new SimpleItem();
                        item.title = hospital.getHospitalLevelName();
                        item.color = R.drawable.tip_red;
                        list.add(item);
                    }
                    for (String type : hospital.getHospitalTypesList()) {
                        SimpleItem item = new SimpleItem();
                        item.title = type;
                        item.color = R.drawable.tip_blue;
                        list.add(item);
                    }
                    UiHelper.addTagChips(tipLayout, list);
                    // Each cell keeps the department name as its title and the department id in
                    // text; the click listener reads from this same list.
                    List<SimpleItem> data = new ArrayList<>();
                    for (HospitalData.Dept dept : hospital.getDeptNameAndIdsList()) {
                        SimpleItem item = new SimpleItem();
                        item.title = dept.getDeptName();
                        item.text = dept.getId();
                        data.add(item);
                    }
                    TypeGridAdapter adapter = new TypeGridAdapter(getActivity(), data);
                    adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            Bundle bundle = new Bundle();
                            bundle.putString("hosId", hosId);
                            // The position indexes the list passed to the adapter, so cell order
                            // and list order match.
                            bundle.putString("deptId", data.get(position).text);
                            bundle.putString("deptName", data.get(position).title);
                            AppointmentFragment appointmentFragment = new AppointmentFragment();
                            appointmentFragment.setArguments(bundle);
                            startFragment(appointmentFragment);
                        }
                    });
                    gridView.setAdapter(adapter);
                    // Runs after the views are filled, so a map error cannot leave the text unset.
                    addHospitalMarker(hospital.getLat(),hospital.getLng(),hospital.getHospitalName());
                } else {
                    showLoadError();
                }
            }
        });
    }

    /**
     * The retry button calls loadDetail again, which shows the loading state before the new
     * request.
     */
    private void showLoadError() {
        emptyView.show(false, "获取医院信息失败", "", "重新获取", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, hosId stays null and loadDetail does nothing.
            hosId = getArguments().getString("id");
        }
        // Registration is paired with the unregister in onDestroy, not in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.hos_detail, null);
        gridView = root.findViewById(R.id.grid);
        titleView = root.findViewById(R.id.title);
        descView = root.findViewById(R.id.desc);
        picView = root.findViewById(R.id.img);
        tipLayout = root.findViewById(R.id.tip);
        mapView = root.findViewById(R.id.mapView);
        // Fetched once; addHospitalMarker and onDestroy both use this map.
        baiduMap = mapView.getMap();
        rootView = root.findViewById(R.id.rootView);
        // The content root starts out hidden here, until the detail loads.
        rootView.setVisibility(View.GONE);
        scrollView = root.findViewById(R.id.scroll);

        // Keep the scroll view from intercepting map gestures until the finger is lifted
        mapView.getChildAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN and MOVE ask the scroll view not to intercept, so dragging the map pans it
                // instead of the page; UP hands control back.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event unconsumed, so the map still gets every
                // gesture.
                return false;
            }
        });

        // Turned off again in onDestroy.
        baiduMap.setMyLocationEnabled(true);

        // The detail values, with lat and lng boxed as doubles, go to the "hosdepart" route.
        root.findViewById(R.id.button2).setOnClickListener(e->{
            if (hospital == null) {
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("hosId", hosId);
            data.put("name", hospital.getHospitalName());
            data.put("address", hospital.getHospitalAddress());
            data.put("level", hospital.getHospitalLevelName());
            data.put("lat", hospital.getLat());
            data.put("lng", hospital.getLng());
            data.put("type", hospital.getHospitalTypesList());
            data.put("departLevel", hospital.getDeptLevel());

            MapNavigator.navigate(getContext(), "hosdepart", data);
        });
        // Puts the same keys and values as button2 and opens the same route.
        root.findViewById(R.id.button1).setOnClickListener(e->{
            if (hospital == null) {
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("hosId", hosId);
            data.put("name", hospital.getHospitalName());
            data.put("lat", hospital.getLat());
        data.put("lng", hospital.getLng());
        data.put("address", hospital.getHospitalAddress());
        data.put("level", hospital.getHospitalLevelName());
        data.put("type", hospital.getHospitalTypesList());
        data.put("departLevel", hospital.getDeptLevel());

        MapNavigator.navigate(getContext(), "hosdepart", data);
    });

    // The same 10dp value is used as both the corner radius and the shadow elevation, with shadow
    // alpha 0.3.
    int qmui_radius = QMUIDisplayHelper.dp2px(getContext(), 10);

    ViewGroup main = root.findViewById(R.id.main);

        // Only direct children of main that are QMUILinearLayout are rounded; nested cards are not
        // reached.
        for (int i = 0; i<main.getChildCount(); i++) {
        if(main.getChildAt(i) instanceof QMUILinearLayout) {
            ((QMUILinearLayout)main.getChildAt(i)).setRadiusAndShadow(qmui_radius, qmui_radius, 0.3f);
        }
    }

    QMUITopBarLayout topBarLayout=root.findViewById(R.id.topbar);

        topBarLayout.addLeftBackImageButton().setOnClickListener(e->{
        popBackStack();
    });

        topBarLayout.setTitle("医院详情");

    // Starts with the unfavored icon; loadFavState switches it if the server reports a favorite.
    favButton=topBarLayout.addRightImageButton(R.mipmap.icon_fav, 0);
        favButton.setOnClickListener(e->{
        // The tap acts only when checkLoginRequired(..., true) returns false.
        if (!UiHelper.checkLoginRequired(getActivity(),true)) {
            if (favButton.isSelected()){
                removeFavorite();
            }else{
                addFavorite();
            }
        }
    });

    emptyView=root.findViewById(R.id.empty);
        // Hidden at first so the layout shows nothing over it until loadDetail calls show.
        emptyView.hide();

    HashMap<String,Integer> spaces=new HashMap<>();
        // Each cell gets 15dp of spacing on its top and right.
        spaces.put("top_decoration",QMUIDisplayHelper.dp2px(getContext(),15));
        spaces.put("right_decoration",QMUIDisplayHelper.dp2px(getContext(),15));
        gridView.addItemDecoration(new RecyclerViewSpacesItemDecoration(spaces));
        gridView.setLayoutManager(new GridLayoutManager(getContext(),3));
        // Nested scrolling is turned off so the grid moves with the outer NestedScrollView rather
        // than scrolling on its own.
        gridView.setNestedScrollingEnabled(false);

        // Called after every view reference is set, since the callback writes to them all.
        loadDetail();

        // When checkLoginRequired(..., false) returns false, the button is disabled until
        // loadFavState answers, so a tap cannot act on the unfavored default.
        if(!UiHelper.checkLoginRequired(getContext(),false)){
        favButton.setEnabled(false);
        loadFavState();
    }

        return root;

}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the marker bitmap created at field init, then shuts down the location layer and
        // map before unregistering.
        locationIcon.recycle();
        baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventModel event) {
        // After a login the favorite state is fetched again; unlike the first check, the button is
        // not disabled meanwhile.
        if (event.code == EventModel.LOGIN_SUCCESS) {
            loadFavState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView needs the host's pause and resume calls forwarded to it.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
    /**
     * Sets zoom 18, adds the marker, opens a tappable info window with the name, and finally
     * centers on the point.
     */
    private void addHospitalMarker(double lat,double lng,String name){
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(18.0f);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        LatLng point = new LatLng(lat, lng);


        MarkerOptions markerOptions = new MarkerOptions()
                .position(point)
                .icon(locationIcon)
                .draggable(true);

        baiduMap.addOverlay(markerOptions);

        TextView text = new TextView(getContext());
        text.setBackgroundResource(R.drawable.popup);
        text.setTextSize(16);
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_black));
        text.setGravity(Gravity.CENTER);
        int padding = QMUIDisplayHelper.dp2px(getContext(), 20);
        // The top padding is two thirds of the side padding and the icon gap is half of it; with a
        // 60px padding that gives 40px on top and a 30px gap.
        text.setPadding(padding, (int) (padding / 1.5f), padding, padding);
        text.setText(name);
        text.setCompoundDrawablePadding(padding / 2);
        text.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_loc, 0, 0, 0);

        text.setOnClickListener(e -> {
            // Uses the current title text, which loadDetail set to the hospital name, together
            // with this marker's coordinates.
            UiHelper.showMapChooser(getContext(), lat, lng,titleView.getText().toString());
        });

        // The window is anchored at the point with a y offset of -50.
        InfoWindow infoWindow = new InfoWindow(text, point, -50);
        baiduMap.showInfoWindow(infoWindow);

        // newLatLng moves only the center, so the zoom of 18 set above stays in effect.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
    }

}
