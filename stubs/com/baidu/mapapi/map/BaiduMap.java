// Stand-in for the Baidu Map SDK's BaiduMap (a map renderer, not served here): no tiles are drawn.
// It keeps the map status, the markers added and the my-location flag, and shows the info window's
// view in the middle of its MapView (one at a time), where it can be tapped.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    private final MapView mapView;
    private final List<MarkerOptions> overlays = new ArrayList<>();
    private MapStatus mapStatus = new MapStatus.Builder().build();
    private InfoWindow infoWindow;
    private boolean myLocationEnabled;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.applyTo(mapStatus);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    /**
     * Returns nothing here; the SDK's addOverlay returns the Overlay it added.
     */
    public void addOverlay(MarkerOptions options) {
        overlays.add(options);
    }

    /** The markers added, in order (the stand-in's read-back of the overlays). */
    public List<MarkerOptions> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        View view = window.getView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.bottomMargin = -window.getYOffset();
        mapView.addView(view, params);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow.getView());
            infoWindow = null;
        }
    }

    public List<InfoWindow> getAllInfoWindows() {
        return infoWindow == null ? Collections.emptyList() : Collections.singletonList(infoWindow);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    void clear() {
        hideInfoWindow();
        overlays.clear();
    }
}
