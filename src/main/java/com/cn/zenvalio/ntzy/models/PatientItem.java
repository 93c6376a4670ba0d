/*
 * Holds one patient entry with a selection flag; the ID-number and phone getters return masked
 * copies and leave the stored values as they are.
 */
package com.cn.zenvalio.ntzy.models;

import android.text.TextUtils;

public class PatientItem {

    private String patientCardNo;
    private String id;
    private String patientName;
    private String patientIdNo;
    private String patientPhone;

    private int type;
    private boolean choose;

    public String getId() {
        return id;
    }

    public String getPatientCardNo() {
        if (patientCardNo==null) patientCardNo="";
        return patientCardNo;
    }

    public String getPatientIdNo() {
        if (TextUtils.isEmpty(patientIdNo))return "";
        // Shows the first and last four characters around a fixed eight asterisks, whatever the
        // length, so an 18-character number yields 16 characters; a value shorter than four
        // characters throws on substring.
        return patientIdNo.substring(0,4)+"********"+patientIdNo.substring(patientIdNo.length()-4);
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientPhone() {
        if (TextUtils.isEmpty(patientPhone))return "";
        // Keeps three leading and four trailing characters around four asterisks, so an 11-digit
        // number stays 11 characters long; fewer than four characters throw.
        return patientPhone.substring(0,3)+"****"+patientPhone.substring(patientPhone.length()-4);
    }

    public int getType() {
        return type;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public void setPatientIdNo(String patientIdNo) {
        this.patientIdNo = patientIdNo;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public void setType(int type) {
        this.type = type;
    }
}
