/*
 * Home payload with lists of banners, hospitals, information entries, notices and services. Each
 * list is returned exactly as stored and may be null; getNotice is the only derived value.
 */
package com.cn.zenvalio.ntzy.models;

import java.util.ArrayList;
import java.util.List;

public class HomeData {
    private List<ImageData> banners;

    private List<HospitalData> hospitals;

    private List<InfoData> informationInfos;

    private List<NoticeData> gNotices;

    private List<ServiceData> services;

    public List<ImageData> getBanners() {
        return banners;
    }

    public List<HospitalData> getHospitals() {
        return hospitals;
    }

    public List<InfoData> getInformationInfos() {
        return informationInfos;
    }

    /**
     * Builds a new list of the notice titles in gNotices order; a null title is added as null, and
     * changing the returned list does not touch gNotices.
     */
    public List<String> getNotice() {
        List<String> notices = new ArrayList<>();
        for (NoticeData notice : gNotices) {
            notices.add(notice.getTitle());
        }
        return notices;
    }

    public List<ServiceData> getServices() {
        return services;
    }

    public List<NoticeData> getgNotices() {
        return gNotices;
    }

}
