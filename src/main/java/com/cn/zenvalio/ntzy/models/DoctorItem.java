/*
 * Serializable doctor record. Several getters replace a null field with "" or a fixed placeholder
 * text and store that back into the field, so later reads and serialized copies see the replaced
 * value. deptId, deptName, doctorHeadImg and hospitalId are returned as stored and may be null.
 * getHospitalLevel falls back to the level name when the level is empty.
 */
package com.cn.zenvalio.ntzy.models;

import android.text.TextUtils;

import java.io.Serializable;

public class DoctorItem implements Serializable {

    private String deptId;
    private String deptName;
    private String doctorHeadImg;
    private String doctorId;
    private String doctorIntrodution;
    private String doctorName;
    private String doctorSkill;
    private String doctorTitle;
    private String hospitalId;
    private String hospitalLevel;
    private String hospitalLevelName;
    private String hospitalName;

    public String getDeptId() {
        return deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public String getDoctorHeadImg() {
        return doctorHeadImg;
    }

    public String getDoctorId() {
        // A null id becomes "" and is kept in the field.
        if (doctorId == null) {
            doctorId = "";
        }
        return doctorId;
    }

    public String getDoctorIntrodution() {
        if (doctorIntrodution == null) {
            doctorIntrodution = "";
        }
        return doctorIntrodution;
    }

    public String getDoctorName() {
        if (doctorName == null) {
            doctorName = "";
        }
        return doctorName;
    }

    public String getDoctorSkill() {
        if (doctorSkill == null) {
            // A missing skill, like a missing title below, falls back to a fixed placeholder text
            // rather than "".
            doctorSkill = "暂无";
        }
        return doctorSkill;
    }

    public String getDoctorTitle() {
        if (doctorTitle == null) {
            doctorTitle = "暂无";
        }
        return doctorTitle;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public String getHospitalLevel() {
        // If the level is null or empty, the level name is returned instead: level null and name
        // "A" gives "A"; both null gives "".
        if (hospitalLevel == null) {
            hospitalLevel = "";
        }
        if(TextUtils.isEmpty(hospitalLevel)) {
            return getHospitalLevelName();
        }
        return hospitalLevel;
    }

    public String getHospitalLevelName() {
        if (hospitalLevelName == null) {
            hospitalLevelName = "";
        }
        return hospitalLevelName;
    }

    public String getHospitalName() {
        if (hospitalName == null) {
            hospitalName = "";
        }
        return hospitalName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public void setDoctorHeadImg(String doctorHeadImg) {
        this.doctorHeadImg = doctorHeadImg;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public void setDoctorSkill(String doctorSkill) {
        this.doctorSkill = doctorSkill;
    }

    public void setDoctorTitle(String doctorTitle) {
        this.doctorTitle = doctorTitle;
    }

    public void setHospitalLevelName(String hospitalLevelName) {
        this.hospitalLevelName = hospitalLevelName;
    }
}
