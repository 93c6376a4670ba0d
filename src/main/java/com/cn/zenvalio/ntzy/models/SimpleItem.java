/*
 * Bare public holder of texts, an image URL and integer style values for one item.
 */
package com.cn.zenvalio.ntzy.models;

public class SimpleItem {
    public String title, imgUrl,time,num,text;
    public int type,color,size;
}
