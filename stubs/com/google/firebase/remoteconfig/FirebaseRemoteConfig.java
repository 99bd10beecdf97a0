// Replacement for Firebase Remote Config (not served): the values the app reads. fetch() reads a JSON object of string values from the server replacement
// (<app.api.url>firebase/remoteConfig); activate() makes the fetched values current.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchTimeMillis = -1L;
    private long fetchStartMillis = -1L;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Fetches unless the last fetch is younger than the given interval. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            if (fetchTimeMillis > 0 && System.currentTimeMillis() - fetchTimeMillis < minimumFetchIntervalInSeconds * 1000L) {
                source.setResult(null);
                return source.getTask();
            }
        }
        long startedMillis = System.currentTimeMillis();
        new Thread(() -> {
            try {
                Map<String, String> values = download();
                synchronized (FirebaseRemoteConfig.this) {
                    // a fetch that started before the newest one kept does not replace its values
                    if (startedMillis >= fetchStartMillis) {
                        fetched = values;
                        fetchStartMillis = startedMillis;
                    }
                    fetchTimeMillis = System.currentTimeMillis();
                }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }, "remote-config-fetch").start();
        return source.getTask();
    }

    /** True when fetched values were made current. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) return Tasks.forResult(false);
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    /**
     * Only the string "true", in any letter case, reads as true here. Firebase Remote Config also
     * takes "1", "t", "yes", "y" and "on" as true.
     */
    public boolean getBoolean(String key) {
        return "true".equalsIgnoreCase(getString(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : active.keySet()) all.put(key, new FirebaseRemoteConfigValue(getString(key)));
        return all;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(fetchTimeMillis);
    }

    private static Map<String, String> download() throws Exception {
        String base = System.getProperty("app.api.url", "http://127.0.0.1:8080/");
        if (!base.endsWith("/")) base += "/";
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "firebase/remoteConfig").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("remote config: HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key).toString());
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }
}
