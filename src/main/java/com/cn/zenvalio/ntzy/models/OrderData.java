/*
 * Models one order as three linked parts: the order's numbers and status, the appointment details,
 * and the patient. getAppointInfo chooses between registerInfo and appointmentInfo, and
 * AppointInfo.dateFormat joins the visit date and time through DateUtil. Several getters replace a
 * null field with an empty string and store it, so reading them changes the object.
 */
package com.cn.zenvalio.ntzy.models;

import com.cn.zenvalio.ntzy.hash.DateUtil;

public class OrderData {

    public AppointInfo appointmentInfo;

    public OrderInfo orderInfo;
    public PatientItem tPatientInfo;
    public AppointInfo registerInfo;

    /**
     * Prefers registerInfo whenever it is non-null and falls back to appointmentInfo, which may
     * itself be null, so callers still need to check the result.
     */
    public AppointInfo getAppointInfo(){
        if (registerInfo!=null) return registerInfo;
        return appointmentInfo;
    }

    public PatientItem getPatient(){
        return tPatientInfo;
    }


    public static class OrderInfo {

        private String hospitalName;
        private String orderAmount;
        private String orderType;
        private String platformOrderNo;
        private String hospitalOrderNo;
        private String orderStatus;

        public String getHospitalName() {
            return hospitalName;
        }

        public String getHospitalOrderNo() {
            // Writes the empty string back into the field, so later direct reads of it also see
            // empty rather than null.
            if (hospitalOrderNo==null)hospitalOrderNo= "";
            return hospitalOrderNo;
        }

        public String getOrderAmount() {
            return orderAmount;
        }

        public String getOrderStatus() {
            return orderStatus;
        }

        public String getOrderType() {
            return orderType;
        }

        public String getPlatformOrderNo() {
            return platformOrderNo;
        }

        public void setHospitalName(String hospitalName) {
            this.hospitalName = hospitalName;
        }

        public void setHospitalOrderNo(String hospitalOrderNo) {
            this.hospitalOrderNo = hospitalOrderNo;
        }

        public void setOrderAmount(String orderAmount) {
            this.orderAmount = orderAmount;
        }

        public void setOrderStatus(String orderStatus) {
            this.orderStatus = orderStatus;
        }

        public void setOrderType(String orderType) {
            this.orderType = orderType;
        }

        public void setPlatformOrderNo(String platformOrderNo) {
            this.platformOrderNo = platformOrderNo;
        }
    }


    public static class AppointInfo {

        private String doctorId;
        private String hospitalName;
        private String deptName;
        private String seeDate;
        private String doctorName;
        private String seeTime;
        private String sourceNumberId;
        private String timeDivision;
        private String sourceDate;

        public String dateFormat(){
            // Goes through getSeeDate so that a null seeDate becomes empty and the length check
            // below cannot throw.
            String date = getSeeDate();
            // Keeps only the first 10 characters: a 19-character value is cut to 10, while a
            // shorter one, including empty, passes through unchanged.
            if (date.length()>=10){
                date = date.substring(0,10);
            }

            return DateUtil.combineDateAndTime(date,seeTime);
        }

        public String getDeptName() {
            return deptName;
        }

        public String getDoctorId() {
            return doctorId;
        }

        public String getDoctorName() {
            return doctorName;
        }

        public String getHospitalName() {
            return hospitalName;
        }

        public String getSeeDate() {
            if (seeDate==null)seeDate="";
            return seeDate;
        }

        public String getSourceDate() {
            return sourceDate;
        }

        public String getSourceNumberId() {
            // Like getSeeDate, stores the empty default in the field the first time a null is
            // read.
            if (sourceNumberId==null)sourceNumberId = "";
            return sourceNumberId;
        }

        public String getTimeDivision() {
            return timeDivision;
        }
    }
}
