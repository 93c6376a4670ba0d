/*
 * Lazily loads the face configuration from the app's assets with Gson and caches it in one
 * process-wide instance. Both accessors are synchronized, so concurrent callers share a single
 * read.
 */
package com.cn.zenvalio.ntzy.face;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * 读取 assets/face_config.json 中的人脸配置.
 */
public class ConfigStore {
    private static final String CONFIG_FILE = "face_config.json";

    private static ConfigStore instance;
    private final Context context;
    private FaceConfigData config;

    private ConfigStore(Context context) {
        // Only the application context is kept, so the singleton holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    /**
     * The parsed config, read once and kept. Null when the file is missing or is not valid JSON.
     */
    public synchronized FaceConfigData getConfig() {
        if (config == null) {
            try (Reader in = new InputStreamReader(context.getAssets().open(CONFIG_FILE), StandardCharsets.UTF_8)) {
                config = new Gson().fromJson(in, FaceConfigData.class);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // Nothing is cached on failure, so the next call reads the file again.
                return null;
            }
        }
        return config;
    }
}
