/*
 * Parses a token response into an AccessToken. A missing access_token becomes an empty string via
 * optString and a missing expires_in becomes 0, while malformed JSON is rethrown as FaceException
 * with code 11000.
 */
package com.cn.zenvalio.ntzy.face;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser implements ResponseParser<AccessToken> {

    @Override
    public AccessToken parse(String json) throws FaceException {
        AccessToken accessToken;
        try {
            accessToken = new AccessToken();
            accessToken.setRawResponse(json);

            JSONObject jsonObj = new JSONObject(json);
            String token = jsonObj.optString("access_token");
            accessToken.setAccessToken(token);

            int expireTime = jsonObj.optInt("expires_in");
            accessToken.setExpiresIn(expireTime);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new FaceException(11000,
                    "Json parse error", e);
        }

        return accessToken;
    }
}
