/*
 * Notice with an id, a title and an update time; only title has a setter, and HomeData.getNotice
 * reads the titles.
 */
package com.cn.zenvalio.ntzy.models;

public class NoticeData {

    private String id;
    private String title;
    private String updateTime;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
