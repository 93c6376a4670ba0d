package com.cn.zenvalio.ntzy.face;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyResultParser implements ResponseParser<VerifyResult> {

    /**
     * A non-zero error_code throws FaceException with that code and error_msg. Otherwise score,
     * verify_status (the result code) and risk_level are read from "result"; missing ones give 0
     * or an empty string. Malformed JSON throws FaceException 11000.
     */
    @Override
    public VerifyResult parse(String json) throws FaceException {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A missing error_code counts as 0, which is success.
            int errorCode = jsonObj.optInt("error_code");
            if (errorCode != 0) {
                throw new FaceException(errorCode, jsonObj.optString("error_msg"));
            }
            JSONObject result = jsonObj.optJSONObject("result");
            // A success without "result" still yields an object, so a score of 0 may also mean the
            // field was absent.
            if (result == null) {
                result = new JSONObject();
            }
            VerifyResult verifyResult = new VerifyResult();
            verifyResult.setScore((float) result.optDouble("score", 0));
            verifyResult.setResultCode(result.optInt("verify_status"));
            verifyResult.setRiskLevel(result.optString("risk_level"));
            return verifyResult;
        } catch (JSONException e) {
            e.printStackTrace();
            // 11000 keeps parse failures apart from server codes and from 10000 for network
            // errors.
            throw new FaceException(11000, "Json parse error", e);
        }
    }
}
