// Stand-in for the Baidu Map SDK's BitmapDescriptorFactory (a map renderer, not served here).
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
