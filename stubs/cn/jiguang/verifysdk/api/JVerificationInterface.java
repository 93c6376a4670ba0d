// Stand-in for the JVerification SDK's JVerificationInterface (one-click sign-in through the
// carrier, not served here). There is no carrier sign-in: loginAuth answers its listener at once
// with 6001 ("fetch loginToken failed", operator "") unless a test set another answer with
// setAuthResult(code, msg, operator); it never answers 6000 (success) by itself.
package cn.jiguang.verifysdk.api;

import android.content.Context;

public class JVerificationInterface {
    private static JVerifyUIConfig portraitConfig;
    private static JVerifyUIConfig landscapeConfig;
    private static int resultCode = 6001;
    private static String resultMsg = "fetch loginToken failed";
    private static String resultOperator = "";

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    public static void loginAuth(Context context, VerifyListener listener) {
        listener.onResult(resultCode, resultMsg, resultOperator);
    }

    /** Test hook: the answer every later loginAuth gives. */
    public static void setAuthResult(int code, String msg, String operator) {
        resultCode = code;
        resultMsg = msg;
        resultOperator = operator;
    }
}
