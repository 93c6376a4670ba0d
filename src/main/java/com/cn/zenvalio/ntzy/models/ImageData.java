package com.cn.zenvalio.ntzy.models;

/**
 * An image: a drawable id when type is above 0, else a local or remote path (imgUrl); pic is the
 * server path of an upload.
 */
public class ImageData {
    private int type;
    private String imgUrl;
    private String pic;

    public int getType() {
        return type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getPic() {
        return pic;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
