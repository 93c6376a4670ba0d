/*
 * Builds the timeout dialog in code, without a layout file: a white vertical panel with a message
 * and two full-width buttons. Each button only forwards its click to the listener set with
 * setDialogClickListener. The dialog neither dismisses itself nor acts on its own, so the listener
 * decides what retry and quit do, and clicks before a listener is set do nothing.
 */
package com.cn.zenvalio.ntzy.face;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 活体检测超时对话框：重新检测或退出.
 */
public class TimeoutDialog extends Dialog {

    private OnDialogClickListener dialogClickListener;

    public TimeoutDialog(Context context) {
        super(context);
    }

    public void setDialogClickListener(OnDialogClickListener listener) {
        this.dialogClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels, for example 32 px on a density-2.0 screen. The result is used
        // as the panel padding and, halved, as the gap above the quit button.
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView message = new TextView(getContext());
        message.setText("人脸采集超时");
        message.setTextColor(Color.BLACK);
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, 0, 0, pad);
        root.addView(message);

        Button retry = new Button(getContext());
        retry.setText("重新采集");
        retry.setTextColor(Color.WHITE);
        retry.setBackgroundColor(0xFF2B7CF6);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogClickListener != null) {
                    dialogClickListener.onRetry();
                }
            }
        });
        // Added without explicit params, which in a vertical LinearLayout gives full width and
        // wrap-content height, the same as the quit button's explicit params.
        root.addView(retry);

        Button quit = new Button(getContext());
        quit.setText("退出");
        quit.setTextColor(0xFF333333);
        quit.setBackgroundColor(0xFFE0E0E0);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogClickListener != null) {
                    dialogClickListener.onQuit();
                }
            }
        });
        LinearLayout.LayoutParams quitParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Half the padding separates the two buttons, for example 16 px when pad is 32.
        quitParams.topMargin = pad / 2;
        root.addView(quit, quitParams);

        // The view tree is built in onCreate, which runs when the dialog is first shown, so the
        // views exist only from then on.
        setContentView(root);
    }

    public interface OnDialogClickListener {
        void onRetry();

        void onQuit();
    }
}
