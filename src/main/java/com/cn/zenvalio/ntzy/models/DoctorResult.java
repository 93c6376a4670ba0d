/*
 * Wraps a doctor and a list of DoctorCodeResult; getTimeList reads only the first entry's
 * sourceNumber list.
 */
package com.cn.zenvalio.ntzy.models;

import java.util.ArrayList;
import java.util.List;

public class DoctorResult {

    private List<DoctorCodeResult> data;

    private DoctorItem doctor;

    public DoctorItem getDoctor() {
        return doctor;
    }

    public List<SourceTime> getTimeList() {
        // An empty data list gives a new empty list; entries after the first are ignored.
        if(!data.isEmpty()) {
            return data.get(0).sourceNumber;
        }
        return new ArrayList<>();
    }

    public void setDoctor(DoctorItem doctor) {
        this.doctor = doctor;
    }

    /**
     * Holds one sourceNumber list; it has no accessors and is read directly by getTimeList.
     */
    public static class DoctorCodeResult {

        private List<SourceTime> sourceNumber;

    }
}
