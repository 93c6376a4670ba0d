/*
 * Describes one bookable time slot of a doctor in a department and hospital, with its fee and
 * remaining count. It has only getters; getInfo combines the slot's date and time through
 * DateUtil.
 */
package com.cn.zenvalio.ntzy.models;

import android.text.TextUtils;

import com.cn.zenvalio.ntzy.hash.DateUtil;

public class SourceTime {
    private String deptId;
    private String deptName;
    private String doctorHeadImg;

    private String doctorId;
    private String doctorName;
    private String hospitalId;
    private String hospitalName;
    private String refFee;
    private String sourceId;
    private String sourceTime;
    private String surplusTotal;
    private String id;
    private String sourceDate;

    public String getDeptId() {
        return deptId;
    }

    public String getDeptName() {
        if (deptName == null) deptName = "";
        return deptName;
    }

    public String getDoctorHeadImg() {
        return doctorHeadImg;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getInfo() {
        // Both parts come through the getters below, so neither is null when passed in.
        return DateUtil.combineDateAndTime(getSourceDate(),getSourceTime());
    }

    public String getPrice() {
        // Writes "0" into refFee when it is null or empty, so getRefFee returns "0" too once
        // getPrice has run, but null or empty before that.
        if (TextUtils.isEmpty(refFee))refFee = "0";
        return refFee;
    }

    public String getRefFee() {
        return refFee;
    }

    public String getSourceDate() {
        if (sourceDate == null) sourceDate = "";
        return sourceDate;
    }

    public String getSourceId() {
        // Returns the id field; the sourceId field is not read anywhere in this class.
        return id;
    }

    public String getSourceTime() {
        // Unlike getSourceDate, the empty default is returned without being stored.
        if (TextUtils.isEmpty(sourceTime)) return "";
        return sourceTime;
    }

    public String getSurplusTotal() {
        return surplusTotal;
    }
}
