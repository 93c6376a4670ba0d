/*
 * Holds the token string that TokenParser fills and CollectVerifyActivity checks for null before
 * verifying.
 */
package com.cn.zenvalio.ntzy.face;

public class AccessToken {

    private String accessToken;
    public void setExpiresIn(int expires) {
    }
    public String getAccessToken() {
        return accessToken;
    }
    public void setAccessToken(String token) {
        accessToken = token;
    }
    public void setRawResponse(String rawResponse) {
    }
}
