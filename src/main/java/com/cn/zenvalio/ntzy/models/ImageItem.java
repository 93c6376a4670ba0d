package com.cn.zenvalio.ntzy.models;

import java.io.Serializable;

/**
 * One image of the viewer: its URL or local path.
 */
public class ImageItem implements Serializable {
    public String url;
}
