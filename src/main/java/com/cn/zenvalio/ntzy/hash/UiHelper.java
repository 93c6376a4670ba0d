/*
 * Static helpers that build Android views, dialogs and Glide image options for the app's screens.
 * Most view builders create or inflate a child, style it using dp values converted by
 * QMUIDisplayHelper, and append it to the given parent; some return the new view so callers keep a
 * handle to it. The dialog helpers wrap QMUI dialogs and tips. A few helpers reach app-wide state:
 * the logged-in user through MyApplication, screen navigation through MapNavigator, and
 * notification clearing through the JPush and MiPush SDKs.
 */
package com.cn.zenvalio.ntzy.hash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.cn.zenvalio.ntzy.MyApplication;
import com.cn.zenvalio.ntzy.R;
import com.cn.zenvalio.ntzy.fragment.LoginFragment;
import com.cn.zenvalio.ntzy.models.SimpleItem;
import com.cn.zenvalio.ntzy.widgets.StarView;
import com.google.zxing.BarcodeFormat;
import com.king.zxing.util.CodeUtils;
import com.qmuiteam.qmui.util.QMUIDeviceHelper;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIFloatLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class UiHelper {
    /**
     * height is in dp and color is a color resource id that is applied only when zero or more, so
     * a negative value leaves the spacer without a background.
     */
    public static void addSpacer(ViewGroup parent, int height, int color) {
        View v = new View(parent.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                QMUIDisplayHelper.dp2px(parent.getContext(), height));
        v.setLayoutParams(lp);
        if (color >= 0) {
            v.setBackgroundColor(ContextCompat.getColor(parent.getContext(), color));
        }
        parent.addView(v);
    }

    /**
     * Glide shows the same default image while loading, when loading fails and when the requested
     * model is null.
     */
    public static BaseRequestOptions<?> defaultImageOptions() {
        return new RequestOptions()
                .placeholder(R.mipmap.img_default)
                .error(R.mipmap.img_default)
                .fallback(R.mipmap.img_default);
    }

    /**
     * getStatusBarHeight uses this system-feature check to choose a fixed height.
     */
    public static boolean hasOppoNotch(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * Builds a white vertical block with 10 dp padding and an 18 sp header when headerText is
     * neither null nor empty. It adds one inflated left_right_text row per item, then appends the
     * block to parent.
     */
    public static void addInfoSection(final ViewGroup parent, List<SimpleItem> items, String headerText) {
        LinearLayout wrap = new LinearLayout(parent.getContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrap.setLayoutParams(wrapLp);
        int padding = QMUIDisplayHelper.dp2px(parent.getContext(), 10);
        wrap.setPadding(padding, padding, padding, padding);
        wrap.setBackgroundColor(Color.WHITE);

        if (!TextUtils.isEmpty(headerText)) {
            TextView textView = new TextView(parent.getContext());
            textView.setTextSize(18);
            textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.qmui_config_color_black));
            textView.setText(headerText);
            textView.setPadding(padding, 0, 0, 0);
            wrap.addView(textView);
        }
        for (SimpleItem item : items) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.left_right_text, null);
            ((TextView) view.findViewById(R.id.title)).setText(item.title);
            ((TextView) view.findViewById(R.id.text)).setText(item.text);
            // item.color only acts as a switch here: any positive value gives the text
            // R.color.price_color and item.size as its size, while zero or less keeps the layout's
            // style.
            if (item.color > 0) {
                ((TextView) view.findViewById(R.id.text)).setTextColor(ContextCompat.getColor(parent.getContext(), R.color.price_color));
                ((TextView) view.findViewById(R.id.text)).setTextSize(item.size);
            }
            wrap.addView(view);
        }
        parent.addView(wrap);
    }

    /**
     * Starts from QMUI's value and falls back to the platform status_bar_height dimension when
     * that is 0. Device checks then override it: 27 dp where QMUIDeviceHelper.isVivo matches, and
     * 80 raw pixels on matched devices with the notch feature. 80 px is also the last resort for
     * 0. Example: QMUI returns 0 and the dimension is 63 px on a device neither check matches,
     * giving 63.
     */
    public static int getStatusBarHeight(Context context) {
        int result = QMUIDisplayHelper.getStatusBarHeight(context);
        if (result == 0) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        if (QMUIDeviceHelper.isVivo()) {
            result = QMUIDisplayHelper.dp2px(context, 27);
        } else if (QMUIDeviceHelper.isOppo()) {
            if (hasOppoNotch(context)) {
                result = 80;
            }
        }
        if (result == 0) {
            result = 80;
        }

        return result;
    }

    /**
     * Width 0 with weight 1 splits a horizontal row evenly among the cells. Every cell gets 10 dp
     * top and bottom margins and 20 dp on the right, and only the first also gets 20 dp on the
     * left, so each gap between cells is 20 dp. bg is a drawable resource and color a color
     * resource id.
     */
    public static TextView addTextCell(ViewGroup parent, String text, int bg,
                                       int color) {
        TextView textView = new TextView(parent.getContext());
        int sp = QMUIDisplayHelper.dp2px(parent.getContext(), 10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent.getChildCount() == 0) {
            lp.setMargins(sp * 2, sp, sp * 2, sp);
        } else {
            lp.setMargins(0, sp, sp * 2, sp);
        }
        textView.setPadding(sp, sp, sp, sp);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(parent.getContext(), color));
        textView.setBackgroundResource(bg);
        lp.weight = 1;
        textView.setLayoutParams(lp);
        parent.addView(textView);
        return textView;
    }

    /**
     * Does nothing when context is null.
     */
    public static void showMessageDialog(Context context, String title, String msg) {
        if (null == context)
            return;
        new QMUIDialog.MessageDialogBuilder(context)
                .setTitle(title)
                .setMessage(msg)
                .create().show();
    }

    /**
     * The dialog ignores back presses and outside touches, so the added action and its listener
     * are how the user responds.
     */
    public static void showMessageDialogWithAction(Context context, String title, String msg,
                                                   QMUIDialogAction.ActionListener listener) {
        if (null == context)
            return;
        new QMUIDialog.MessageDialogBuilder(context)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setTitle(title)
                .setMessage(msg)
                .addAction("", listener)
                .create().show();
    }

    /**
     * Returns true when the stored user id is null or empty, that is, no one is logged in; when
     * toLogin is also set, it opens LoginFragment.
     */
    public static boolean checkLoginRequired(Context context, boolean toLogin) {
        boolean invalid = TextUtils.isEmpty(MyApplication.getInstance().getPerson().getUserId());
        if (invalid && toLogin) {
            MapNavigator.startFragment(context, LoginFragment.class);
        }
        return invalid;
    }

    /**
     * A null view falls back to a Toast before context is checked. Otherwise an info tip is shown
     * and dismissed 1500 ms later by a runnable posted on view.
     */
    public static void showTipDialog(Context context, String msg, final View view) {
        if (null == view) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (null == context)
            return;
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(context)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO)
                .setTipWord(msg)
                .create();
        tipDialog.show();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipDialog.dismiss();
            }
        }, 1500);
    }

    /**
     * Always passes a null view, so it always shows a Toast.
     */
    public static void showTipOrToast(Context context, String msg) {
        showTipDialog(context, msg, null);
    }

    /**
     * Unlike showTipDialog, this needs both view and listener. After 1500 ms the tip is dismissed,
     * then listener.onClick gets a null dialog and index 0, so the listener must not use its
     * dialog argument.
     */
    public static void showTipDialogThen(Context context, String msg, final View view,
                                         final DialogInterface.OnClickListener listener) {
        if (null == context) {
            return;
        }
        final QMUITipDialog tipDialog = new QMUITipDialog.Builder(context)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO)
                .setTipWord(msg)
                .create();
        tipDialog.show();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipDialog.dismiss();
                listener.onClick(null, 0);
            }
        }, 1500);
    }

    /**
     * Same as defaultImageOptions, with the doctor icon in all three cases.
     */
    public static BaseRequestOptions<?> doctorImageOptions() {
        return new RequestOptions()
                .placeholder(R.mipmap.icon_doctor)
                .error(R.mipmap.icon_doctor)
                .fallback(R.mipmap.icon_doctor);
    }

    /**
     * sp is half of 5 dp, rounded down, and item.color serves as each chip's background drawable.
     * Example: at 3x density 5 dp is 15 px, so sp is 7, the spacing is 14 px, the side and bottom
     * padding is (int)(7 / 1.5) = 4 px and the top padding is 7 px.
     */
    public static void addTagChips(QMUIFloatLayout layout, List<SimpleItem> tags) {
        int sp = QMUIDisplayHelper.dp2px(layout.getContext(), 5) / 2;
        layout.setChildHorizontalSpacing(sp * 2);
        layout.setChildVerticalSpacing(sp * 2);
        for (int i = 0; i < tags.size(); i++) {
            SimpleItem item = tags.get(i);
            TextView textView = new TextView(layout.getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(item.title);
            textView.setBackgroundResource(item.color);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(13);
            textView.setTextColor(Color.WHITE);
            int tvP = (int) (sp / 1.5F);
            textView.setPadding(tvP, sp, tvP, tvP);
            layout.addView(textView);
        }
    }

    /**
     * Positions 0, 1 and 2 map to the three MapNavigator calls with the same coordinates and name,
     * and the sheet is dismissed after any click.
     */
    public static void showMapChooser(final Context context, final double latitude, final double longitude, final String locationName) {
        new QMUIBottomSheet.BottomListSheetBuilder(context)
                .addItem("")
                .addItem("")
                .addItem("")
                .setOnSheetItemClickListener(new QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener() {
                    @Override
                    public void onClick(QMUIBottomSheet dialog, View itemView, int
                            position, String tag) {
                        if (position == 0) {
                            MapNavigator.navigateWithFirstMap(context, latitude, longitude, locationName);
                        } else if (position == 1) {
                            MapNavigator.navigateWithSecondMap(context, latitude, longitude, locationName);
                        } else if (position == 2) {
                            MapNavigator.navigateWithThirdMap(context, latitude, longitude, locationName);
                        }
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }

    /**
     * %% in the format gives a literal percent, so images fill the page width. html goes in as a
     * %s argument, so its own percent signs are not parsed, and a null html becomes the text null.
     */
    public static String wrapHtml(String html) {
        return String.format("<html><head><meta charset=\"UTF-8\"><style type=\"text/css\">img{width: 100%%;}</style></head><body>%s</body></html>", html);
    }

    /**
     * Shows a CODE_128 barcode first, with a QR code for the same number kept hidden. Sizes follow
     * the screen width: on a 1080 px screen the barcode is 830 by 216 px and the QR code is 540 px
     * square.
     */
    public static void addBarcodeItem(LinearLayout parent, String number) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.barcode, null);
        int width = QMUIDisplayHelper.getScreenWidth(parent.getContext());
        ImageView code1 = view.findViewById(R.id.code1);
        code1.setImageBitmap(CodeUtils.createBarCode(number, BarcodeFormat.CODE_128, (int) (width / 1.3), width / 5));
        ImageView code2 = view.findViewById(R.id.code2);
        code2.setImageBitmap(CodeUtils.createQRCode(number, width / 2, Color.BLACK));
        code2.setVisibility(View.GONE);
        view.findViewById(R.id.text2).setVisibility(View.GONE);
        SpannableString symbols = new SpannableString(String.format("", ""));
        // Math.min keeps the span start inside the text when it has fewer than four characters;
        // the color runs from there to the end.
        symbols.setSpan(new ForegroundColorSpan(ContextCompat.getColor(parent.getContext(), R.color.qmui_config_color_black)), Math.min(4, symbols.length()), symbols.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.text)).setText(symbols);
        final TextView barcodeText = view.findViewById(R.id.right);
        // Each tap swaps between barcode with text1 and QR code with text2, based on whether the
        // barcode is currently visible.
        barcodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code1.getVisibility() == View.VISIBLE) {
                    barcodeText.setText("");
                    code1.setVisibility(View.GONE);
                    code2.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.text1).setVisibility(View.GONE);
                    view.findViewById(R.id.text2).setVisibility(View.VISIBLE);
                } else {
                    barcodeText.setText("");
                    code1.setVisibility(View.VISIBLE);
                    code2.setVisibility(View.GONE);
                    view.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.text2).setVisibility(View.GONE);
                }
            }
        });
        parent.addView(view);
    }

    /**
     * Inflates and appends a judge_item row, sets its label and returns its StarView.
     */
    public static StarView addStarRating(LayoutInflater inflater, LinearLayout parent, String label) {
        View view = inflater.inflate(R.layout.judge_item, null);
        parent.addView(view);
        ((TextView) view.findViewById(R.id.title)).setText(label);
        return view.findViewById(R.id.star);
    }

    /**
     * Inflates and appends a single_edit_item row, sets the hint and returns the EditText so the
     * caller can read the input.
     */
    public static EditText addEditItem(LayoutInflater inflater, LinearLayout parent, String hint, boolean last) {
        View view = inflater.inflate(R.layout.single_edit_item, null);
        parent.addView(view);
        EditText editText = view.findViewById(R.id.input);
        editText.setHint(hint);
        return editText;
    }

    /**
     * Clears both shown and local JPush notifications, then MiPush ones.
     */
    public static void clearAllNotifications(Context context) {
        JPushInterface.clearAllNotifications(context);
        JPushInterface.clearLocalNotifications(context);
        MiPushClient.clearNotification(context);
    }


}
