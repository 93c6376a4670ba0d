/*
 * Information article record. getCreateTime shortens and reformats the timestamp, and the other
 * getters return fields as stored. getInfoContent reads infoContentStr, which has no setter.
 */
package com.cn.zenvalio.ntzy.models;

import android.text.TextUtils;

public class InfoData {

    private String createTime;
    private String id;
    private String infoTitle;
    private String picUrl;
    private String readCount;
    private String infoContentStr;

    public String getCreateTime() {
        // Null or empty gives "". Otherwise only the first ten characters are kept and dashes
        // become dots, so a value starting yyyy-MM-dd becomes yyyy.MM.dd and the time part is
        // dropped.
        if(TextUtils.isEmpty(createTime)) {
            return "";
        }
        return createTime.substring(0, 10).replaceAll("-",".");
    }

    public String getId() {
        return id;
    }

    public String getInfoContent() {
        return infoContentStr;
    }

    public String getInfoTitle() {
        return infoTitle;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getReadCount() {
        return readCount;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInfoTitle(String infoTitle) {
        this.infoTitle = infoTitle;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setReadCount(String readCount) {
        this.readCount = readCount;
    }
}
