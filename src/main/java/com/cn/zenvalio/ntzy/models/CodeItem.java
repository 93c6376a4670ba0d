/*
 * Pairs a SourceTime with an int type, with plain getters and setters and no other logic.
 */
package com.cn.zenvalio.ntzy.models;

public class CodeItem {

    private SourceTime sourceTime;
    private int type;


    public SourceTime getSourceTime() {
        return sourceTime;
    }

    public int getType() {
        return type;
    }

    public void setSourceTime(SourceTime sourceTime) {
        this.sourceTime = sourceTime;
    }

    public void setType(int type) {
        this.type = type;
    }
}
