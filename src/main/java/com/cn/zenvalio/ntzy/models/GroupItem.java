/*
 * Holds a title, an int type, a position and an untyped items payload. Readers must cast items to
 * whatever type was stored; type and title are public and can be set without the setters.
 */
package com.cn.zenvalio.ntzy.models;

public class GroupItem {
    private Object items;
    public int type;
    private int pos;
    public String title;

    public Object getItems() {
        return items;
    }

    public int getPos() {
        return pos;
    }

    public int getType() {
        return type;
    }

    public void setItems(Object items) {
        this.items = items;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setType(int type) {
        this.type = type;
    }
}
