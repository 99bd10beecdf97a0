// Stand-in for the messenger core's CustomTabsHelper: finds the browser that serves Custom Tabs (see README).
package org.telegram.messenger.support.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class CustomTabsHelper {

    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    // The default browser if it serves Custom Tabs, else the first browser that does, else null.
    public static String getPackageNameToUse(Context context) {
        // The pick is worked out again on every call and no browser package is preferred by name,
        // whereas the library helper caches its result and favours certain packages.
        PackageManager pm = context.getPackageManager();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
        String defaultViewHandlerPackageName = defaultViewHandlerInfo != null ? defaultViewHandlerInfo.activityInfo.packageName : null;
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);
        String first = null;
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                if (info.activityInfo.packageName.equals(defaultViewHandlerPackageName)) {
                    return defaultViewHandlerPackageName;
                }
                if (first == null) {
                    first = info.activityInfo.packageName;
                }
            }
        }
        return first;
    }
}
