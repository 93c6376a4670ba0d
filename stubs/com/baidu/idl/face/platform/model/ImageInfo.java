// Stand-in for the Baidu face liveness SDK's ImageInfo (a licensed SDK, not served here): one
// captured face image as base64, plain and encrypted ("sec").
package com.baidu.idl.face.platform.model;

public class ImageInfo {
    private String base64;
    private String secBase64;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getSecBase64() {
        return secBase64;
    }

    public void setSecBase64(String secBase64) {
        this.secBase64 = secBase64;
    }
}
