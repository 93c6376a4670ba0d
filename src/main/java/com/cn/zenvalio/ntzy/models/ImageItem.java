package com.cn.zenvalio.ntzy.models;

/**
 * Empty model class with no fields.
 */
public class ImageItem {
}
