/*
 * Builds request parameters for a face service call and exposes them through ParamsProvider as a
 * string-keyed value map, a file map and an app id. Each setter writes one fixed key. String
 * setters skip null, so the key is either left out or keeps its earlier value. Boolean setters
 * always write a value. The getters return the internal maps themselves, so a caller sees any
 * later setter calls.
 */
package com.cn.zenvalio.ntzy.face;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RequestParams implements ParamsProvider {
    private String appId;
    private Map<String, Object> params = new HashMap<>();
    private Map<String, File> files = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        // Hands out the internal map rather than a copy, so changes made through it affect this
        // object.
        return this.params;
    }

    @Override
    public String getAppId() {
        return this.appId;
    }

    @Override
    public Map<String, File> getFiles() {
        return this.files;
    }

    public void setIdCardNumber(String idCardNumber) {
        putString("id_card_number", idCardNumber);
    }

    public void setImageType(String imageType) {
        putString("image_type", imageType);
    }

    public void setIp(String ip) {
        putString("ip", ip);
    }

    public void setLivenessControl(String livenessControl) {
        putString("liveness_control", livenessControl);
    }

    public void setQualityControl(String qualityControl) {
        putString("quality_control", qualityControl);
    }

    public void setSpoofingControl(String spoofingControl) {
        putString("spoofing_control", spoofingControl);
    }

    /**
     * A null value never removes or clears a key. A second non-null value for the same key
     * replaces the first.
     */
    private void putString(String key, String value) {
        if (value != null) {
            this.params.put(key, value);
        }
    }

    /**
     * Always stores a boxed Boolean, so false is included explicitly and not left out like a null
     * string.
     */
    private void putBoolean(String key, boolean value) {
        this.params.put(key, value);
    }

    public void setImage(String image) {
        putString("image", image);
    }

    public void setName(String name) {
        putString("name", name);
    }

    public void setZid(String zid) {
        putString("zid", zid);
    }

    public void setRiskIdentify(boolean riskIdentify) {
        putBoolean("risk_identify", riskIdentify);
    }

    public void setImageSec(boolean imageSec) {
        putBoolean("image_sec", imageSec);
    }

    public void setApp(String app) {
        putString("app", app);
    }

    public void setEv(String ev) {
        putString("ev", ev);
    }
}
