/*
 * Hospital record. Most getters replace a null string or list with an empty value, or deptLevel
 * with "1", and store it back. getDepartInfo joins department names with "、". lat and lng are kept
 * as strings and parsed on every read.
 */
package com.cn.zenvalio.ntzy.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HospitalData {

    private String deptLevel;
    private String description;
    private String hospitalAddress;
    private String hospitalLevelName;
    private String hospitalName;
    private String id;
    private String lat;
    private String lng;
    private String picUrl;
    private String remark;
    private List<String> departmentInfoList;
    private List<String> hospitalTypesList;
    private List<Dept> deptNameAndIdsList;

    /**
     * Creates and keeps an empty list when missing, so items a caller adds to the returned list
     * stay in the record.
     */
    public List<String> departmentInfoList() {
        if (departmentInfoList == null) {
            departmentInfoList = new ArrayList<>();
        }
        return departmentInfoList;
    }

    /**
     * Uses deptNameAndIdsList names and falls back to departmentInfoList only when that list is
     * empty. Each name gets a trailing "、" and the last one is cut: A and B give "A、B、" and then
     * "A、B"; two empty lists give "". A null deptName is appended as "null".
     */
    public String getDepartInfo() {
        String info = "";
        if(getDeptNameAndIdsList().size()!=0) {
            for (Dept dept : getDeptNameAndIdsList()) {
                info += dept.deptName + "、";
            }
        }else {
            for (String str : departmentInfoList()) {
                info +=str +"、";
            }
        }
        // The separator is one character long, so removing the last character drops exactly the
        // trailing separator.
        if (!TextUtils.isEmpty(info)) {
            return info.substring(0, info.length() - 1);
        }
        return info;
    }

    public List<Dept> getDeptNameAndIdsList() {
        if(deptNameAndIdsList==null) {
            deptNameAndIdsList = new ArrayList<>();
        }
        return deptNameAndIdsList;
    }

    public String getDeptLevel() {
        if(deptLevel ==null) {
            // A missing level defaults to "1", not to "".
            deptLevel = "1";
        }
        return deptLevel;
    }

    public String getDescription() {
        if(description == null) {
            description = "";
        }
        return description;
    }

    public String getHospitalAddress() {
        if(hospitalAddress == null) {
            hospitalAddress = "";
        }
        return hospitalAddress;
    }

    public String getHospitalLevelName() {
        if(hospitalLevelName == null) {
            hospitalLevelName = "";
        }
        return hospitalLevelName;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public List<String> getHospitalTypesList() {
        if(hospitalTypesList ==null) {
            hospitalTypesList = new ArrayList<>();
        }
        return hospitalTypesList;
    }

    public String getId() {
        return id;
    }

    /**
     * Parsed on each call; non-numeric text makes Double.parseDouble throw NumberFormatException,
     * and no default is applied.
     */
    public double getLat() {
        return Double.parseDouble(lat);
    }

    public double getLng() {
        return Double.parseDouble(lng);
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setDeptLevel(String deptLevel) {
        this.deptLevel = deptLevel;
    }

    public void setHospitalLevelName(String hospitalLevelName) {
        this.hospitalLevelName = hospitalLevelName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    /**
     * Department name and id pair; the fields are package-private and also reached through the
     * accessors.
     */
    public static class Dept{
        public String getDeptName() {
            return deptName;
        }

        public String getId() {
            return id;
        }

        public void setDeptName(String deptName) {
            this.deptName = deptName;
        }

        public void setId(String id) {
            this.id = id;
        }

        String deptName;
        String id;
    }

}
