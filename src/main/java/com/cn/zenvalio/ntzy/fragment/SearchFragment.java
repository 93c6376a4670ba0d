/*
 * Searches by free text and shows the results as one flat list of GroupItem rows. Each row's type
 * chooses both its layout and its click target: 0 spacer, 1 doctor, 2 hospital, 3 information
 * item, 4 section header. search sends the trimmed query and builds the list from the reply,
 * giving each non-empty section (hospitals first, then information) a spacer and a header, then
 * replaces the adapter data. The keyboard search action, pull-to-refresh and the retry button all
 * lead to search. emptyView serves as loading spinner, empty notice and retry prompt.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewHolder;
import com.cn.zenvalio.ntzy.hash.DateUtil;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.fragment.hos.HosDetailFragment;
import com.cn.zenvalio.ntzy.fragment.hos.RegisterFragment;
import com.cn.zenvalio.ntzy.fragment.info.InfoDetailFragment;
import com.cn.zenvalio.ntzy.models.DoctorItem;
import com.cn.zenvalio.ntzy.models.GroupItem;
import com.cn.zenvalio.ntzy.models.HospitalData;
import com.cn.zenvalio.ntzy.models.InfoData;
import com.cn.zenvalio.ntzy.models.SearchResult;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIFloatLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    private ResultAdapter adapter;
    private EditText searchInput;
    private ImageView clearButton;
    /**
     * 8 dp converted to pixels in onCreate; at density 3 that is 24 px. It is the fixed height of
     * type 0 spacer rows.
     */
    private int dividerHeight;
    /**
     * Set back to 1 before each fresh search.
     */
    private int page = 1;
    private QMUIEmptyView emptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once here with no data, before onCreateView attaches it to the
        // RecyclerView.
        adapter = new ResultAdapter(getActivity(), null);
        adapter.setOnItemClickListener((v, position) -> {
            // The row's type decides which payload class the cast below expects; spacer and header
            // rows (types 0 and 4) match no branch and do nothing on click.
            GroupItem item = adapter.getItem(position);
            if (item.getType() == 1) {
                // 医生点击事件
                DoctorItem doctor = (DoctorItem) item.getItems();
                Bundle bundle = new Bundle();
                // The registration screen opens on today's date, formatted with
                // DateUtil.DATE_FORMAT.
                bundle.putString("date", DateUtil.DATE_FORMAT.format(new Date()));
                bundle.putString("hosId", doctor.getHospitalId());
                bundle.putString("deptId", doctor.getDeptId());
                bundle.putString("deptName", doctor.getDeptName());
                bundle.putString("id", doctor.getDoctorId());
                RegisterFragment fragment = new RegisterFragment();
                fragment.setArguments(bundle);
                startFragment(fragment);
            } else if (item.getType() == 2) {
                // 医院点击事件
                HospitalData hospital = (HospitalData) item.getItems();
                Bundle bundle = new Bundle();
                bundle.putString("id", hospital.getId());
                HosDetailFragment fragment = new HosDetailFragment();
                fragment.setArguments(bundle);
                startFragment(fragment);
            } else if (item.getType() == 3) {
                // 资讯点击事件
                InfoData info = (InfoData) item.getItems();
                Bundle bundle = new Bundle();
                bundle.putString("id", info.getId());
                InfoDetailFragment fragment = new InfoDetailFragment();
                fragment.setArguments(bundle);
                startFragment(fragment);
            }
        });
        dividerHeight = QMUIDisplayHelper.dp2px(getContext(), 8);
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.search_layout, null);
        // 返回
        view.findViewById(R.id.back).setOnClickListener(v -> {
            onBackPressed();
        });

        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setStyle(CanRefreshLayout.UPPER, CanRefreshLayout.UPPER);
        // Load-more is switched off, so only pull-to-refresh triggers a request from this layout
        // even though a load-more listener is set.
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setOnRefreshListener(() -> {
            page = 1;
            // Passes false because the refresh layout shows its own indicator, so the emptyView
            // spinner is not stacked on top.
            search(false);
        });
        refreshLayout.setOnLoadMoreListener(() -> {
            search(true);
        });
        recyclerView = view.findViewById(R.id.can_content_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        searchInput = view.findViewById(R.id.input);
        clearButton = view.findViewById(R.id.clear_text);
        emptyView = view.findViewById(R.id.empty);
        emptyView.hide();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                clearButton.setVisibility(TextUtils.isEmpty(searchInput.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        });
        // 清除文本内容按钮点击
        clearButton.setOnClickListener(v -> {
            searchInput.setText("");
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Accepts both the soft keyboard's search action and a hardware Enter key, and
                // consumes both by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Only key release searches, so one Enter press sends one request rather than
                    // one on down and one on up.
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        hideKeyboard(searchInput);
                        page = 1;
                        search(true);
                    } else if (actionId == EditorInfo.IME_ACTION_SEARCH && keyEvent == null) {
                        hideKeyboard(searchInput);
                        page = 1;
                        search(true);
                    }
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        // Focus and the soft keyboard are requested 200 ms later, after the view has been laid
        // out, so the keyboard opens on the input when the screen appears.
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                searchInput.requestFocus();
                inputManager.showSoftInput(searchInput, 0);
            }
        }, 200L);
    }

    // 用于显示网络请求加载失败
    void showRetry() {
        // show(false, …) shows a message with a retry button and no spinner; the retry runs search
        // with the spinner.
        emptyView.show(false, "提示", "搜索失败", "点击重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(true);
            }
        });
    }


    private class ResultAdapter extends BaseRecyclerAdapter<GroupItem> {

        public ResultAdapter(Context context, List<GroupItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the GroupItem type, so getLayoutId receives the same code.
            return getItem(position).getType();
        }

        @Override
        public int getLayoutId(int viewType) {
            // Types 1 to 4 map to their own layouts; anything else, including spacer type 0, uses
            // the line layout.
            return viewType == 1 ? R.layout.doc_item : viewType == 2 ? R.layout.hos_item : viewType == 3 ? R.layout.info_item : viewType == 4 ? R.layout.left_right_text : R.layout.line;
        }

        @Override
        public void bindItem(RecyclerViewHolder holder, int position, GroupItem item) {
            if (item.getType() == 0) {
                // Spacer rows get fresh layout params with height dividerHeight on every bind.
                holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
            } else if (item.getType() == 1) {
                DoctorItem doctor = (DoctorItem) item.getItems();
                SpannableString spannableString = new SpannableString(String.format("%s %s", doctor.getDoctorName(), doctor.getDoctorTitle()));
                // Only the name part is enlarged 1.2×. For a three-character name the span covers
                // indices 0 to 3, and the title after the space keeps normal size.
                spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, doctor.getDoctorName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.getTextView(R.id.title).setText(spannableString);
                if (TextUtils.isEmpty(doctor.getHospitalLevel())) {
                    holder.getTextView(R.id.tip).setVisibility(View.VISIBLE);
                } else {
                    holder.getTextView(R.id.tip).setText(doctor.getHospitalLevel());
                    holder.getTextView(R.id.tip).setVisibility(View.VISIBLE);
                }
                holder.getTextView(R.id.desc).setText(doctor.getDoctorSkill());
                Glide.with(holder.itemView).load(doctor.getDoctorHeadImg()).apply(UiHelper.doctorImageOptions()).into(holder.getImageView(R.id.image));
            } else if (item.getType() == 2) {
                // 医院
                HospitalData hospital = (HospitalData) item.getItems();
                holder.getTextView(R.id.title).setText(hospital.getHospitalName());
                SpannableString spannableString = new SpannableString(String.format("重点科室：%s", hospital.getDepartInfo()));
                // Indices 0 to 5 cover the five-character label prefix of the format string, which
                // is coloured black; the department text after it keeps the view's colour.
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SearchFragment.this.getContext(), R.color.qmui_config_color_black)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.getTextView(R.id.desc).setText(spannableString);
                holder.getTextView(R.id.address).setText(hospital.getHospitalAddress());
                Glide.with(holder.itemView).load(hospital.getPicUrl()).apply(UiHelper.defaultImageOptions()).into(holder.getImageView(R.id.image));
                QMUIFloatLayout layout = (QMUIFloatLayout) holder.getView(R.id.floating);
                // 2 dp doubled: at density 3 that is 6 px × 2 = 12 px, used for both horizontal
                // and vertical tag spacing.
                int px = QMUIDisplayHelper.dp2px(SearchFragment.this.getContext(), 2) * 2;
                layout.setChildHorizontalSpacing(px);
                layout.setChildVerticalSpacing(px);
                // Holders are recycled, so old tags are removed before this hospital's tags are
                // added; otherwise they would pile up.
                layout.removeAllViews();
                // The level tag comes first on a red background, followed by one blue tag per
                // hospital type.
                layout.addView(createTag(hospital.getHospitalLevelName(), R.drawable.tip_red));
                for (String s : hospital.getHospitalTypesList()) {
                    layout.addView(createTag(s, R.drawable.tip_blue));
                }
            } else if (item.getType() == 3) {
                // 资讯
                InfoData info = (InfoData) item.getItems();
                holder.getTextView(R.id.title).setText(info.getInfoTitle());
                holder.getTextView(R.id.num).setText(String.format("%s阅读", info.getReadCount()));
                holder.getTextView(R.id.time).setText(info.getCreateTime());
                Glide.with(holder.itemView).load(info.getPicUrl()).apply(UiHelper.defaultImageOptions()).into(holder.getImageView(R.id.image));
            } else if (item.getType() == 4) {
                holder.getTextView(R.id.title).setText(item.title);
                holder.getTextView(R.id.title).setTextColor(Color.BLACK);
                holder.getTextView(R.id.title).setTextSize(20f);
            }
        }
    }

    /**
     * Builds a white, centred, 14 sp label on the given background drawable, with 2 dp padding on
     * every side.
     */
    private TextView createTag(String text, int background) {
        TextView tag = new TextView(getContext());
        tag.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tag.setText(text);
        tag.setBackgroundResource(background);
        tag.setGravity(Gravity.CENTER);
        tag.setTextSize(14);
        tag.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        int padding = QMUIDisplayHelper.dp2px(getContext(), 2);
        tag.setPadding(padding, padding, padding, padding);
        return tag;
    }

    //搜索
    private void search(boolean showLoading) {
        // An empty query stops the refresh indicator and shows a prompt without sending a request.
        // The check uses the untrimmed text, so a whitespace-only query still goes out, as an
        // empty string.
        if (TextUtils.isEmpty(searchInput.getText())) {
            refreshLayout.refreshComplete();
            emptyView.show("提示", "请输入搜索信息");
            return;
        }

        // The spinner is shown only for keyboard searches and retries; pull-to-refresh passes
        // false.
        if (showLoading) {
            emptyView.show(true);
        }
        Map<String, String> map = new HashMap<>();
        map.put("queryParam", searchInput.getText().toString().trim());
        ApiClient.getApiClient().create(ApiInterface.class).search(ApiClient.makeParam(map)).enqueue(new Callback<Repo<SearchResult>>() {
            @Override
            public void onFailure(Call<Repo<SearchResult>> call, Throwable t) {
                // Both callbacks stop the refresh indicator first, so a pull never stays stuck
                // spinning.
                refreshLayout.refreshComplete();
                showRetry();
            }

            @Override
            public void onResponse(Call<Repo<SearchResult>> call, Response<Repo<SearchResult>> response) {
                refreshLayout.refreshComplete();
                // A null body or a reply without success shows the retry prompt rather than an
                // empty list.
                if (response.body() != null && response.body().success()) {
                    List<GroupItem> list = new ArrayList<>();
                    // A section is added only when it has entries: a spacer, a header, then one
                    // row per entry. With 2 hospitals and 3 information items the list holds
                    // 1+1+2+1+1+3 = 9 rows.
                    if (response.body().data.hospitals.size() > 0) {
                        GroupItem divider = new GroupItem();
                        divider.setType(0);
                        list.add(divider);
                        GroupItem header = new GroupItem();
                        header.setType(4);
                        header.title = "医院";
                        list.add(header);
                        // 医院
                        for (HospitalData datum : response.body().data.hospitals) {
                            GroupItem item = new GroupItem();
                            item.setType(2);
                            item.setItems(datum);
                            list.add(item);
                        }
                    }
                    response.body().data.doctors.size();

                    // The information section is appended after the hospitals, with the same
                    // spacer-and-header pattern.
                    if (response.body().data.informationInfos.size() > 0) {
                        // 资讯
                        GroupItem divider = new GroupItem();
                        divider.setType(0);
                        list.add(divider);
                        GroupItem header = new GroupItem();
                        header.setType(4);
                        header.title = "资讯";
                        list.add(header);
                        for (InfoData datum : response.body().data.informationInfos) {
                            GroupItem item = new GroupItem();
                            item.setType(3);
                            item.setItems(datum);
                            list.add(item);
                        }
                    }

                    // setData replaces the whole list; results are never appended to an earlier
                    // page.
                    adapter.setData(list);
                    // A successful reply with no entries shows a no-results notice instead of the
                    // retry prompt.
                    if (list.size() == 0) {
                        emptyView.show("提示", "暂无相关信息");
                    } else {
                        emptyView.hide();
                    }
                } else {
                    showRetry();
                }
            }
        });
    }

}
