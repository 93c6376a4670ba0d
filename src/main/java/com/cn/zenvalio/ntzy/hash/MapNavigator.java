package com.cn.zenvalio.ntzy.hash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cn.zenvalio.ntzy.MainActivity;
import com.cn.zenvalio.ntzy.api.ApiClient;
import com.cn.zenvalio.ntzy.fragment.WebFragment;
import com.google.gson.Gson;
import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import java.util.Map;

/**
 * Opens screens: fragments in MainActivity, web pages in WebFragment, and the route to a point in
 * one of three map apps.
 */
public class MapNavigator {

    public static void openWeb(Context context, String title, String url) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        startFragment(context, WebFragment.class, args);
    }

    /**
     * Opens the H5 page {@code name} under CHAT_URL, the params as its query (strings as they are,
     * other values as JSON).
     */
    public static void navigate(Context context, String name, Map<String, ?> params) {
        // Builds only a query, and its text is appended straight after the name. For example,
        // {id:"5", tags:[1,2]} gives name?id=5&tags=%5B1%2C2%5D.
        Uri.Builder query = new Uri.Builder();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            Object v = e.getValue();
            query.appendQueryParameter(e.getKey(), v instanceof String ? (String) v : new Gson().toJson(v));
        }
        // The web screen opens with an empty title.
        openWeb(context, "", ApiClient.CHAT_URL + "/" + name + query.build());
    }

    public static void startFragment(Context context, Class<? extends QMUIFragment> cls) {
        startFragment(context, cls, null);
    }

    private static void startFragment(Context context, Class<? extends QMUIFragment> cls, Bundle args) {
        // Inside a QMUIFragmentActivity the fragment goes onto that activity's stack; otherwise a
        // new MainActivity hosts it.
        if (context instanceof QMUIFragmentActivity) {
            ((QMUIFragmentActivity) context).startFragment(MainActivity.newFragment(cls.getName(), args));
            return;
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_FRAGMENT, cls.getName());
        if (args != null) intent.putExtra(MainActivity.EXTRA_ARGS, args);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Baidu Map, driving route to the point (BD-09 coordinates, as the app's map uses). */
    public static void navigateWithFirstMap(Context context, double lat, double lng, String name) {
        // Only the name is encoded. The coordinates go in as Java prints doubles, e.g. 39.9,116.4.
        view(context, "baidumap://map/direction?destination=latlng:" + lat + "," + lng + "|name:" + Uri.encode(name)
                + "&coord_type=bd09ll&mode=driving&src=" + context.getPackageName());
    }

    /** Amap (Gaode), route to the point. */
    public static void navigateWithSecondMap(Context context, double lat, double lng, String name) {
        view(context, "androidamap://route?sourceApplication=" + context.getPackageName()
                + "&dlat=" + lat + "&dlon=" + lng + "&dname=" + Uri.encode(name) + "&dev=0&t=0");
    }

    /** Tencent Map, driving route to the point. */
    public static void navigateWithThirdMap(Context context, double lat, double lng, String name) {
        view(context, "qqmap://map/routeplan?type=drive&tocoord=" + lat + "," + lng + "&to=" + Uri.encode(name)
                + "&referer=" + context.getPackageName());
    }

    /**
     * If no installed app handles the URI, startActivity throws ActivityNotFoundException.
     */
    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
