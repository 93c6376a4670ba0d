package com.cn.zenvalio.ntzy.face;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The maps are returned as they are, not copied, so later setter calls show up in maps already
 * handed out.
 */
public class RequestParams implements ParamsProvider {
    private String appId;
    private Map<String, Object> params = new HashMap<>();
    private Map<String, File> files = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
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

    public void setIdCardNumber(String str) {
        putString("id_card_number", str);
    }

    public void setImageType(String str) {
        putString("image_type", str);
    }

    public void setIp(String str) {
        putString("ip", str);
    }

    public void setLivenessControl(String str) {
        putString("liveness_control", str);
    }

    public void setQualityControl(String str) {
        putString("quality_control", str);
    }

    public void setSpoofingControl(String str) {
        putString("spoofing_control", str);
    }

    /**
     * Null values are skipped, so passing null never clears a key set earlier; it only leaves that
     * key out.
     */
    private void putString(String key, String value) {
        if (value != null) {
            this.params.put(key, value);
        }
    }

    /**
     * Booleans are always stored, so a key set to false is still sent rather than left out.
     */
    private void putBoolean(String key, boolean value) {
        this.params.put(key, value);
    }

    public void setImage(String str) {
        putString("image", str);
    }

    public void setName(String str) {
        putString("name", str);
    }

    public void setZid(String str) {
        putString("zid", str);
    }

    public void setRiskIdentify(boolean z) {
        putBoolean("risk_identify", z);
    }

    public void setImageSec(boolean z) {
        putBoolean("image_sec", z);
    }

    public void setApp(String str) {
        putString("app", str);
    }

    public void setEv(String str) {
        putString("ev", str);
    }
}
