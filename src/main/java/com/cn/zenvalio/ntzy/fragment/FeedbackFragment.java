/*
 * Builds a feedback form with toggleable complaint tags, a reason field, a contact field and a
 * three-column grid of attached images, then posts them all in one request. The image grid's
 * adapter always ends with an "add" placeholder item: tapping it checks storage permissions, opens
 * the picker, uploads the single chosen image and inserts the server path just before that
 * placeholder. On submit, the selected tag labels are prefixed to the reason, and the uploaded
 * paths are joined with semicolons. The empty view's loading state works as a shared busy flag
 * that pickImage and onClick check before starting anything new.
 */
package com.cn.zenvalio.ntzy.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.adapter.ImageGridAdapter;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.api.ApiInterface;
import com.cn.zenvalio.ntzy.api.Repo;
import com.cn.zenvalio.ntzy.base.BaseRecyclerAdapter;
import com.cn.zenvalio.ntzy.base.RecyclerViewSpacesItemDecoration;
import com.cn.zenvalio.ntzy.hash.ImageEngineFactory;
import com.cn.zenvalio.ntzy.hash.UiHelper;
import com.cn.zenvalio.ntzy.models.ImageData;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIFloatLayout;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {
    private QMUIFloatLayout tagLayout;
    RecyclerView recyclerView;
    private TextView submitButton;
    private EditText contentInput;
    private EditText phoneInput;
    /**
     * Loading overlay; while it shows (from show(true) until hide()), image picking and submitting
     * both return early.
     */
    QMUIEmptyView emptyView;
    /**
     * The last item is always the add placeholder, so uploaded images occupy indices 0 to
     * getItemCount()-2, and every loop over images stops one short of the count.
     */
    ImageGridAdapter adapter;

    /**
     * Toggles a tag's selected state and restyles it to match; onClick later reads isSelected() to
     * decide which labels go into the content.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setSelected(!view.isSelected());
            if (!view.isSelected()) {
                view.setBackgroundResource(R.drawable.round_rect_gray);
                ((TextView)view).setTextColor(ContextCompat.getColor(getContext(),R.color.qmui_config_color_50_pure_black));
            } else {
                view.setBackgroundResource(R.drawable.round_rect_blue);
                ((TextView)view).setTextColor(ContextCompat.getColor(getContext(),R.color.white));
            }
        }
    };

    /**
     * Needs both storage permissions before opening the gallery; otherwise it asks for them with
     * request code 100, and onRequestPermissionsResult reopens the gallery when both are granted.
     */
    private void pickImage() {
        if (emptyView.isLoading()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        } else {
            openGallery();
        }

    }


    /**
     * Tags are created at runtime, and their visible text is exactly what gets sent, so changing a
     * label changes the submitted content.
     */
    private void initTagViews() {
        String[] tagsArr = new String[]{"服务不好", "医生回答不及时", "系统不稳定", "价格不合理", "其他"};
        // Base unit of 5dp: the spacing between tags is 10dp, and each tag has 15dp horizontal and
        // 5dp vertical padding.
        int padding = QMUIDisplayHelper.dp2px(getContext(), 5);
        tagLayout.setChildHorizontalSpacing(padding * 2);
        tagLayout.setChildVerticalSpacing(padding * 2);
        for (int index = 0; index < tagsArr.length; index++) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(tagsArr[index]);
            textView.setBackgroundResource(R.drawable.round_rect_gray);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(14);
            textView.setTextColor(ContextCompat.getColor(getContext(),R.color.qmui_config_color_50_pure_black));
            textView.setPadding(padding * 3, padding, padding * 3, padding);
            textView.setOnClickListener(tagClickListener);
            tagLayout.addView(textView);
        }

    }


    /**
     * Configured for exactly one still image (camera allowed, GIFs off), cropped to a 1:1 ratio
     * and compressed before it is returned.
     */
    private void openGallery() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineFactory.createEngine())
                .isWeChatStyle(true)
                .minSelectNum(1)
                .maxSelectNum(1)
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(true)
                .isCompress(true)
                .isGif(false)
                .minimumCompressSize(100)
                .withAspectRatio(1, 1)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // maxSelectNum(1) means only the first result matters; its compressed file
                        // is the one uploaded.
                        uploadImage(new File(result.get(0).getCompressPath()));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Validation order is reason first, then contact; each failure shows a tip dialog and sends
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (emptyView.isLoading()) return;
        if(TextUtils.isEmpty(contentInput.getText().toString().trim())){
            UiHelper.showTipDialog(getContext(), "请输入原因",emptyView);
            return;

        }if(TextUtils.isEmpty(phoneInput.getText().toString().trim())){
            UiHelper.showTipDialog(getContext(), "请输入联系方式",emptyView);
            return;

        }
        // The button's selected state marks a request in flight; it is set before the call and
        // cleared in both callbacks, so a second tap is ignored until a response arrives.
        if (submitButton.isSelected()) return;
        emptyView.show(true);
        submitButton.setSelected(true);
        Map<String, String> params_map = new HashMap<>();
        params_map.put("mobile", phoneInput.getText().toString().trim());
        // Selected labels are each followed by a full-width semicolon and placed before the
        // reason, e.g. tags "价格不合理" and "其他" with reason "x" give "价格不合理；其他；x".
        String types= "";
        for(int i=0;i<tagLayout.getChildCount();i++){
            TextView t= (TextView) tagLayout.getChildAt(i);
            if(t.isSelected()){
                types +=t.getText().toString()+"；";
            }
        }

        params_map.put("content", types+contentInput.getText().toString().trim());
        // A count above 1 means at least one uploaded image sits in front of the placeholder; with
        // only the placeholder, "picurl" is left out entirely.
        if (adapter.getItemCount() > 1) {
            String piclists = "";
            // Each server path is followed by ";", and the trailing one is then cut off, e.g. p1
            // and p2 give "p1;p2;" and then "p1;p2".
            for (int index = 0; index < adapter.getItemCount() - 1; index++) {
                piclists += adapter.getItem(index).getPic() + ";";

            }
            if (!TextUtils.isEmpty(piclists)) {
                piclists = piclists.substring(0, piclists.length() - 1);
            }
            params_map.put("picurl",piclists);
        }
        ApiClient.getApiClient().create(ApiInterface.class).addFeedBackInfo(ApiClient.makeParam(params_map)).enqueue(new Callback<Repo>() {
            @Override
            public void onResponse(Call<Repo> call, Response<Repo> response) {
                // The callback can arrive after the fragment is detached, so UI work is skipped in
                // that case.
                if (getActivity() == null) return;
                // A missing body is routed through onFailure so the overlay and button are reset
                // and the same network message is shown.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                emptyView.hide();
                submitButton.setSelected(false);
                // On success, a tip is shown and the user leaves the page; otherwise the server's
                // message is shown in a dialog and the form stays filled.
                if(response.body().success()){
                    UiHelper.showTipOrToast(getContext(),"提交成功");
                    onBackPressed();
                }else
                    UiHelper.showTipDialog(getContext(), response.body().message, emptyView);
            }

            @Override
            public void onFailure(Call<Repo> call, Throwable t) {
                if (getActivity() == null) return;
                emptyView.hide();
                submitButton.setSelected(false);
                UiHelper.showTipOrToast(getContext(), "网络不佳");
            }
        });

    }

    /**
     * Inflates the form, wires its views, and seeds the image grid with the single add
     * placeholder; it must run before onClick or pickImage, since both use the fields set here.
     */
    @Override
    protected View onCreateView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.feedback, null);
        tagLayout = root.findViewById(R.id.floating);
        recyclerView = root.findViewById(R.id.grid);
        contentInput = root.findViewById(R.id.input);
        phoneInput = root.findViewById(R.id.phone);
        submitButton = root.findViewById(R.id.button);
        initTagViews();
        int padding = QMUIDisplayHelper.dp2px(getContext(), 10);
        QMUILinearLayout card = root.findViewById(R.id.card);
        card.setRadiusAndShadow(padding, padding, 0.3f);
        QMUITopBarLayout topbar = root.findViewById(R.id.topbar);
        topbar.addLeftBackImageButton().setOnClickListener(v -> popBackStack());
        topbar.setTitle("意见反馈");
        emptyView = root.findViewById(R.id.empty);
        // Hidden at the start so the busy checks in pickImage and onClick do not block the first
        // action.
        emptyView.hide();
        HashMap<String, Integer> spaceOptionMap = new HashMap<>();
        // Adds 10dp of space above grid items, passed under the key the decoration reads.
        spaceOptionMap.put("top_decoration", QMUIDisplayHelper.dp2px(getContext(), 10));
        recyclerView.addItemDecoration(new RecyclerViewSpacesItemDecoration(spaceOptionMap));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        List<ImageData> list = new ArrayList<>();
        ImageData iconAdd = new ImageData();
        // The placeholder's type is its drawable id rather than 0, which is how the click and
        // long-click handlers tell it apart from uploaded images.
        iconAdd.setType(R.mipmap.icon_img_add);
        list.add(iconAdd);
        adapter = new ImageGridAdapter(getContext(), list);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemLongClickListener(new BaseRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, final int position) {
                // Only items of type 0 can be deleted, so the add placeholder can never be removed
                // and stays last.
                if (adapter.getItem(position).getType() == 0) {
                    new QMUIDialog.MessageDialogBuilder(getContext())
                            .setTitle("提示")
                            .setMessage("确定删除吗？")
                            .addAction(0, "取消", QMUIDialogAction.ACTION_PROP_POSITIVE, new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .addAction(0, "确定", QMUIDialogAction.ACTION_PROP_NEGATIVE, new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                    // Uses the position captured when the long press happened; the
                                    // whole grid is then refreshed.
                                    adapter.removeItem(position);
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .create().show();
                }
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Previews every image except the trailing placeholder, using local file paths;
                // because the placeholder is last, the tapped position matches the index in the
                // preview list.
                if (adapter.getItem(position).getType() == 0) {
                    List<LocalMedia> list = new ArrayList<>();
                    for (int j = 0; j < adapter.getItemCount() - 1; j++) {
                        LocalMedia lm = new LocalMedia();
                        lm.setPath(adapter.getItem(j).getImgUrl());
                        list.add(lm);
                    }
                    PictureSelector.create(getActivity())
                            .themeStyle(R.style.picture_default_style)
                            .isNotPreviewDownload(true)
                            .imageEngine(ImageEngineFactory.createEngine())
                            .openExternalPreview(position, list);
                } else {
                    // Any item whose type is not 0, which here is the add placeholder, starts
                    // image picking.
                    pickImage();
                }
            }
        });
        // Turns off the grid's own nested scrolling so it does not handle scroll gestures
        // separately from its parent.
        recyclerView.setNestedScrollingEnabled(false);
        submitButton.setOnClickListener(this);
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Requires both grants, in the order they were requested; a denial, or any other request
        // code, does nothing.
        if (requestCode == 100 && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        }
    }

    /**
     * Shows the loading overlay for the whole upload, which also blocks new picks and submits
     * until a callback hides it.
     */
    private void uploadImage(File file) {
        emptyView.show(true);
        ApiInterface apiInterface = ApiClient.getApiClient().create(ApiInterface.class);
        // The multipart form carries the fixed fields "source" and "version" plus the file part,
        // and its parts are passed to uploadFile.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        builder.addFormDataPart("source", "android");
        builder.addFormDataPart("version", "1.0.0");
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        builder.addFormDataPart("file", file.getName(), fileBody);
        apiInterface.uploadFile(builder.build().parts())
                .enqueue(new Callback<Repo>() {
                    @Override
                    public void onResponse(Call<Repo> call, Response<Repo> response) {
                        try {
                            // Hidden before anything else, so the overlay clears even if reading
                            // the body throws below.
                            emptyView.hide();
                            if (response.body().success()) {
                                ImageData imageData = new ImageData();
                                // The local path is kept for previews, while the server path
                                // stored in pic is what onClick submits.
                                imageData.setImgUrl(file.getAbsolutePath());
                                // The server is expected to return a list whose first element is
                                // the stored path. Any exception here, including a missing body,
                                // shows the same message as a failed upload.
                                imageData.setPic(((ArrayList<String>)response.body().data).get(0));
                                // Inserting at count-1 places the new image just before the add
                                // placeholder, keeping the placeholder last.
                                adapter.addItem(adapter.getItemCount() - 1, imageData);
                            } else {
                                UiHelper.showTipOrToast(getContext(), response.body().message);
                            }
                        } catch (Exception e) {
                            UiHelper.showTipOrToast(getContext(), "网络不佳");
                        }
                    }

                    @Override
                    public void onFailure(Call<Repo> call, Throwable t) {
                        // A transport failure only clears the overlay and shows the network
                        // message; the grid is left unchanged.
                        emptyView.hide();
                        t.printStackTrace();
                        UiHelper.showTipOrToast(getContext(), "网络不佳");
                    }
                });

    }

}
