package com.cn.zenvalio.ntzy.face;

/**
 * 人脸识别服务的授权与接口配置。
 */
public class FaceLicenseConfig {
    /** 授权名称 */
    public static String licenseName = "YOUR_LICENSE_ID";

    /** 授权文件名 */
    public static String licenseFileName = "idl-license.face-android";

    /** 获取 access token 用的 API Key 和 Secret Key */
    public static String apiKey = "YOUR_API_KEY";

    /**
     * Passed with apiKey on every access-token request from CollectVerifyActivity.
     */
    public static String apiSecret = "YOUR_SECRET_KEY";
}
