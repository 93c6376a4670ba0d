// Stand-in for the Baidu Map SDK's BitmapDescriptor (a map renderer, not served here): the image
// of a marker, kept as its resource id (0 once recycled).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    private int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void recycle() {
        resourceId = 0;
    }
}
