// Stand-in for the JVerification SDK's JVerifyUIConfig (one-click sign-in, not served here): the
// look of the sign-in screen. The Builder's setters only keep their values; there is no screen.
package cn.jiguang.verifysdk.api;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class JVerifyUIConfig {
    private final Builder builder;

    private JVerifyUIConfig(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        private int dialogWidth;
        private int dialogHeight;
        private int dialogOffsetX;
        private int dialogOffsetY;
        private boolean dialogBottom;
        private boolean logoHidden;
        private int numFieldOffsetY;
        private int numberColor;
        private int numberSize;
        private int sloganOffsetY;
        private int sloganTextColor;
        private int logBtnOffsetY;
        private int privacyOffsetY;
        private String checkedImgPath;
        private String uncheckedImgPath;
        private String logBtnImgPath;
        private boolean privacyState;
        private String logBtnText;
        private int logBtnHeight;
        private int logBtnWidth;
        private int appPrivacyBaseColor;
        private int appPrivacyColor;
        private String[] privacyText;
        private boolean privacyCheckboxHidden;
        private boolean privacyTextCenterGravity;
        private int privacyTextSize;
        private final List<View> customViews = new ArrayList<>();

        public Builder setDialogTheme(int width, int height, int offsetX, int offsetY, boolean isBottom) {
            dialogWidth = width;
            dialogHeight = height;
            dialogOffsetX = offsetX;
            dialogOffsetY = offsetY;
            dialogBottom = isBottom;
            return this;
        }

        public Builder setLogoHidden(boolean v) { logoHidden = v; return this; }
        public Builder setNumFieldOffsetY(int v) { numFieldOffsetY = v; return this; }
        public Builder setNumberColor(int v) { numberColor = v; return this; }
        public Builder setNumberSize(int v) { numberSize = v; return this; }
        public Builder setSloganOffsetY(int v) { sloganOffsetY = v; return this; }
        public Builder setSloganTextColor(int v) { sloganTextColor = v; return this; }
        public Builder setLogBtnOffsetY(int v) { logBtnOffsetY = v; return this; }
        public Builder setPrivacyOffsetY(int v) { privacyOffsetY = v; return this; }
        public Builder setCheckedImgPath(String v) { checkedImgPath = v; return this; }
        public Builder setUncheckedImgPath(String v) { uncheckedImgPath = v; return this; }
        public Builder setLogBtnImgPath(String v) { logBtnImgPath = v; return this; }
        public Builder setPrivacyState(boolean v) { privacyState = v; return this; }
        public Builder setLogBtnText(String v) { logBtnText = v; return this; }
        public Builder setLogBtnHeight(int v) { logBtnHeight = v; return this; }
        public Builder setLogBtnWidth(int v) { logBtnWidth = v; return this; }
        public Builder setPrivacyCheckboxHidden(boolean v) { privacyCheckboxHidden = v; return this; }
        public Builder setPrivacyTextCenterGravity(boolean v) { privacyTextCenterGravity = v; return this; }
        public Builder setPrivacyTextSize(int v) { privacyTextSize = v; return this; }

        public Builder setAppPrivacyColor(int baseColor, int color) {
            appPrivacyBaseColor = baseColor;
            appPrivacyColor = color;
            return this;
        }

        public Builder setPrivacyText(String beforeText, String firstEndText, String secondEndText, String endText) {
            privacyText = new String[]{beforeText, firstEndText, secondEndText, endText};
            return this;
        }

        /** Keeps the view; there is no sign-in screen to put it on, so the callback is not kept. */
        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            customViews.add(view);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(this);
        }
    }
}
