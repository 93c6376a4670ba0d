/*
 * Groups one search's results into three public lists: doctors, hospitals and information entries.
 */
package com.cn.zenvalio.ntzy.models;

import java.util.List;

public class SearchResult {

    public List<DoctorItem> doctors;
    public List<HospitalData> hospitals;
    public List<InfoData> informationInfos;

}
