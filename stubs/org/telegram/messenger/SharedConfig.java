// Stand-in for the messenger core's SharedConfig: app-wide settings, the saved proxy list and the
// device performance class (see README).
package org.telegram.messenger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.utils.proxy.ProxySettings;

import java.util.ArrayList;

public class SharedConfig {

    public static final int PERFORMANCE_CLASS_LOW = 0;
    public static final int PERFORMANCE_CLASS_AVERAGE = 1;
    public static final int PERFORMANCE_CLASS_HIGH = 2;

    public static boolean isWaitingForPasscodeEnter;
    public static boolean proxyRotationEnabled;
    public static boolean useThreeLinesLayout;
    public static boolean useNewBlur = true;
    public static int bubbleRadius = 17;

    public static ProxyInfo currentProxy;
    public static ArrayList<ProxyInfo> proxyList = new ArrayList<>();
    private static boolean proxyListLoaded;
    private static int devicePerformanceClass = -1;

    public static class ProxyInfo {
        public ProxySettings settings;

        public ProxyInfo(ProxySettings settings) {
            this.settings = settings;
        }
    }

    private static SharedPreferences preferences() {
        return MessagesController.getGlobalMainSettings();
    }

    public static void saveConfig() {
        preferences().edit()
                .putBoolean("proxyRotationEnabled", proxyRotationEnabled)
                .putBoolean("useThreeLinesLayout", useThreeLinesLayout)
                .putInt("bubbleRadius", bubbleRadius)
                .apply();
    }

    public static boolean isProxyEnabled() {
        return preferences().getBoolean("proxy_enabled", false) && currentProxy != null;
    }

    // The list is kept as JSON under "proxy_list"; the proxy in use is the one saved under proxy_ip/proxy_port.
    public static void loadProxyList() {
        if (proxyListLoaded) {
            return;
        }
        proxyListLoaded = true;
        SharedPreferences prefs = preferences();
        proxyRotationEnabled = prefs.getBoolean("proxyRotationEnabled", false);
        proxyList.clear();
        try {
            JSONArray array = new JSONArray(prefs.getString("proxy_list", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                proxyList.add(new ProxyInfo(ProxySettings.builder()
                        .setType(ProxySettings.intToType(o.optInt("type")))
                        .setAddress(o.optString("address"))
                        .setPort(o.optInt("port"))
                        .setUser(o.optString("user", null))
                        .setPassword(o.optString("password", null))
                        .setSecret(o.optString("secret", null))
                        .build()));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        String address = prefs.getString("proxy_ip", "");
        int port = prefs.getInt("proxy_port", 1080);
        currentProxy = null;
        if (!address.isEmpty()) {
            for (ProxyInfo info : proxyList) {
                if (address.equals(info.settings.getAddress()) && port == info.settings.getPort()) {
                    currentProxy = info;
                }
            }
            if (currentProxy == null) {
                currentProxy = new ProxyInfo(ProxySettings.builder()
                        .setType(ProxySettings.intToType(prefs.getInt("proxy_type", 0)))
                        .setAddress(address)
                        .setPort(port)
                        .setUser(prefs.getString("proxy_user", null))
                        .setPassword(prefs.getString("proxy_pass", null))
                        .setSecret(prefs.getString("proxy_secret", null))
                        .build());
                proxyList.add(0, currentProxy);
            }
        }
    }

    public static void saveProxyList() {
        JSONArray array = new JSONArray();
        try {
            for (ProxyInfo info : proxyList) {
                ProxySettings s = info.settings;
                array.put(new JSONObject()
                        .put("type", ProxySettings.typeToInt(s.getType()))
                        .put("address", s.getAddress())
                        .put("port", s.getPort())
                        .put("user", s.getUser())
                        .put("password", s.getPassword())
                        .put("secret", s.getSecret()));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        preferences().edit().putString("proxy_list", array.toString()).apply();
    }

    public static ProxyInfo addProxy(ProxyInfo proxyInfo) {
        loadProxyList();
        proxyList.add(0, proxyInfo);
        saveProxyList();
        return proxyInfo;
    }

    public static void deleteProxy(ProxyInfo proxyInfo) {
        if (currentProxy == proxyInfo) {
            currentProxy = null;
            preferences().edit().putBoolean("proxy_enabled", false).remove("proxy_ip").apply();
        }
        proxyList.remove(proxyInfo);
        saveProxyList();
    }

    public static int getDevicePerformanceClass() {
        if (devicePerformanceClass == -1) {
            int cpuCount = Runtime.getRuntime().availableProcessors();
            ActivityManager am = (ActivityManager) ApplicationLoader.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = am == null ? 128 : am.getMemoryClass();
            // Only core count and memory class decide here. For example, 8 cores with memory class
            // 192 gives HIGH, and 4 cores with 192 gives AVERAGE. The core also weighs CPU
            // frequency and Android version.
            if (cpuCount <= 2 || memoryClass <= 100) {
                devicePerformanceClass = PERFORMANCE_CLASS_LOW;
            } else if (cpuCount < 8 || memoryClass <= 160) {
                devicePerformanceClass = PERFORMANCE_CLASS_AVERAGE;
            } else {
                devicePerformanceClass = PERFORMANCE_CLASS_HIGH;
            }
        }
        return devicePerformanceClass;
    }

    public static boolean deviceIsAboveAverage() {
        return getDevicePerformanceClass() >= PERFORMANCE_CLASS_AVERAGE;
    }

    public static boolean deviceIsHigh() {
        return getDevicePerformanceClass() >= PERFORMANCE_CLASS_HIGH;
    }

    public static boolean animationsEnabled() {
        return getDevicePerformanceClass() != PERFORMANCE_CLASS_LOW && !LiteMode.isPowerSaverApplied();
    }

    public static int buildVersion() {
        try {
            Context context = ApplicationLoader.applicationContext;
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            FileLog.e(e);
            return 0;
        }
    }
}
