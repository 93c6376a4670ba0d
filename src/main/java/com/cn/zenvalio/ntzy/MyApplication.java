/*
 * Holds app-wide state for the process. The signed-in person is cached in memory and persisted as
 * JSON under the key "person" in the "user" preferences. A name-keyed, static registry holds
 * activities that finishAll closes together. getInstance returns null until onCreate has run.
 * Login data flows from a server map through saveLoginInfo into savePerson.
 */
package com.cn.zenvalio.ntzy;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cn.zenvalio.ntzy.models.PersonModel;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the signed-in person (saved as JSON in SharedPreferences, so it survives a restart), the
 * MQTT-connected flag, and the activities a flow may close together.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * Static and keyed by name, so registering a second activity under the same name replaces the
     * first, and finishAll then no longer closes it. LinkedHashMap makes finishing follow
     * registration order.
     */
    private static final Map<String, Activity> activities = new LinkedHashMap<>();

    private PersonModel person;
    private boolean mqttConnected;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public PersonModel getPerson() {
        // Loaded lazily. When nothing is stored or the JSON parses to null, an empty PersonModel
        // is cached, so callers never get null.
        if (person == null) {
            String json = prefs().getString("person", null);
            person = json == null ? null : new Gson().fromJson(json, PersonModel.class);
            if (person == null) person = new PersonModel();
        }
        return person;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getPerson().getUserId());
    }

    public void saveLoginInfo(LinkedTreeMap map) {
        PersonModel model = new PersonModel();
        model.initData(map);
        Object token = map.get("token");
        // A missing token is stored as an empty string, not null.
        model.setToken(token == null ? "" : token.toString());
        savePerson(model);
    }

    public void savePerson(PersonModel model) {
        person = model;
        prefs().edit().putString("person", new Gson().toJson(model)).apply();
    }

    public void setMqttConnected(boolean mqttConnected) {
        this.mqttConnected = mqttConnected;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("user", MODE_PRIVATE);
    }

    public static void registerActivity(Activity activity, String name) {
        activities.put(name, activity);
    }

    public static void finishAll() {
        for (Activity activity : activities.values()) {
            if (!activity.isFinishing()) activity.finish();
        }
        activities.clear();
    }
}
