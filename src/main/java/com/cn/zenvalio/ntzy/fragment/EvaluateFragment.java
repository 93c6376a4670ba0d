/*
 * Screen where the user rates a visit in five star categories, adds a free-text remark and submits
 * both. onCreateView inflates the scroll layout, sets up the top bar and calls buildForm.
 * buildForm adds the rating card, the remark field and a bottom button whose clicks go to onClick.
 * onClick sends the order id from the arguments, score1 to score5 and the trimmed remark through
 * addEstimateInfo. While the request runs, the loading view blocks further submits; on success the
 * screen closes, otherwise a message is shown.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.widgets.StarView;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EvaluateFragment extends BaseFragment implements View.OnClickListener {
    EditText remarkEdit;
    /**
     * Filled in label order by buildForm, so index 0 is sent as score1 and index 4 as score5.
     */
    StarView[] starViews;
    private QMUIEmptyView loadingView;
    @Override
    public void onClick(View v) {
        // Ignores taps while a submission is still in flight, which prevents duplicate posts.
        if (loadingView.isLoading()) {
            return;
        }
        loadingView.show(true);
        Map<String, String> param = new HashMap<>();
        // Requires an arguments bundle with an "id" string, or this line throws.
        param.put("orderId", getArguments().getString("id"));
        param.put("score1", "" + starViews[0].getMark());
        param.put("score2", "" + starViews[1].getMark());
        param.put("score3", "" + starViews[2].getMark());
        param.put("score4", "" + starViews[3].getMark());
        param.put("score5", "" + starViews[4].getMark());
        param.put("remark", remarkEdit.getText().toString().trim());
        ApiClient.getApiClient().create(ApiInterface.class).addEstimateInfo(ApiClient.makeParam(param)).enqueue(new Callback<Repo>() {
            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                loadingView.hide();
                UiHelper.showTipOrToast(getContext(), "网络不佳");
            }

            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                // The fragment may be detached by the time the response arrives, so no UI is
                // touched then.
                if (getActivity() == null) {
                    return;
                }
                try {
                    loadingView.hide();
                    // A non-2xx response has a null body, which throws here and lands in the catch
                    // below as the network toast.
                    if (response.body().success) {
                        UiHelper.showTipOrToast(getContext(), "提交成功");
                        EvaluateFragment.this.onBackPressed();
                    } else {
                        // The server's own message is shown in a dialog and the screen stays open
                        // for another try.
                        UiHelper.showTipDialog(getContext(), response.body().message, loadingView);
                    }
                } catch (Exception e) {
                    UiHelper.showTipOrToast(getContext(), "网络不佳");
                }
            }
        });
    }

    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.scroll_view, null);
        QMUITopBarLayout topbar = root.findViewById(R.id.topbar);
        topbar.addLeftBackImageButton().setOnClickListener((v) -> EvaluateFragment.this.popBackStack());
        root.findViewById(R.id.main).setBackgroundColor(Color.WHITE);
        topbar.setTitle("发布评价");
        loadingView = root.findViewById(R.id.empty);
        // Starts hidden so the first tap in onClick is not blocked.
        loadingView.hide();
        buildForm(root);
        return root;
    }

    private void buildForm(View root) {
        LinearLayout rootView = root.findViewById(R.id.rootView);
        rootView.setBackgroundColor(Color.WHITE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView tipView = new TextView(getContext());
        tipView.setText("医疗服务评价");
        tipView.setTextSize(16);
        tipView.setTextColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_black));
        LinearLayout layout = new LinearLayout(getContext());
        // d is 10dp in pixels, so the card gets 20dp margins on the left, top and right, none at
        // the bottom, and 10dp inner padding.
        int d = QMUIDisplayHelper.dp2px(getContext(), 10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(2 * d, 2 * d, 2 * d, 0);
        tipView.setPadding(d, 0, 0, 0);
        layout.setPadding(d, d, d, d);
        layout.setBackgroundResource(R.drawable.edit_side);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tipView);

        starViews = new StarView[5];
        // Starts at -1 so the pre-increment fills indexes 0 to 4; the label array must hold
        // exactly five entries to fit starViews.
        int i = -1;
        for (String s : new String[]{"整体环境", "基础设施", "就诊流程", "人员态度", "定价收费"}) {
            StarView starView = UiHelper.addStarRating(inflater, layout, s);
            starView.setTouchFlag(true);
            // Each rating starts at five and is touch-enabled, so an untouched form submits 5 for
            // every score.
            starView.setMark(5f);
            starViews[++i] = starView;
        }
        rootView.addView(layout);
        int color = ContextCompat.getColor(getContext(), R.color.white);
        UiHelper.addSpacer(rootView, QMUIDisplayHelper.dp2px(getContext(), 1), color);
        // The remark field goes under the card in rootView, with a minimum of four lines and text
        // aligned to the top left.
        remarkEdit = UiHelper.addEditItem(inflater, rootView, "", false);
        remarkEdit.setMinLines(4);
        remarkEdit.setGravity(Gravity.LEFT | Gravity.TOP);
        remarkEdit.setHint("请输入");
        remarkEdit.setText("");
        color = ContextCompat.getColor(getContext(), R.color.white);
        UiHelper.addSpacer(rootView, QMUIDisplayHelper.dp2px(getContext(), 20), color);
        // The submit button sits in the separate bottom container, outside the scrolling rootView,
        // so it stays in place.
        TextView bottom = UiHelper.addTextCell(root.findViewById(R.id.bottom), "发布", R.drawable.btn_blue, R.color.white);
        bottom.setOnClickListener(EvaluateFragment.this);
    }
}
