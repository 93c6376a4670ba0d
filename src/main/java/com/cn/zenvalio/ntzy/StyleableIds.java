package com.cn.zenvalio.ntzy;

/**
 * Attribute arrays for the custom widgets, declared in res/values/attrs.xml in the index order
 * the widgets read them.
 */
public class StyleableIds {

    /** 0 arcHeight, 1 arcStartColor, 2 arcEndColor. */
    public static final int[] ArcView = R.styleable.ArcView;

    /** 0 starEmpty, 1 starClickable, 2 starSpacing, 3 starFill, 4 starHeight, 5 starWidth, 6 starCount. */
    public static final int[] star = R.styleable.star;
}
