// Stand-in for the JVerification SDK's VerifyListener (one-click sign-in, not served here): the
// answer of loginAuth: a code (6000 = success, msg is then the login token), a message and the
// carrier.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {

    void onResult(int code, String msg, String operator);
}
