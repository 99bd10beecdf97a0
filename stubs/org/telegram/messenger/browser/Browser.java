// Stand-in for the messenger core's Browser: opens links. Links of the messenger itself go to LaunchActivity,
// the rest to the system's browser (see README).
package org.telegram.messenger.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.dalsaLix.utils.helper.referral.LinkAttributionHelper;
import com.dalsaLix.utils.helper.referral.TelegramLinkHelper;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.ui.LaunchActivity;

import java.util.Locale;

public class Browser {

    public static final String EXTRA_APPLICATION_ID = "com.android.browser.application_id";

    public static boolean closeOnInternalRedirect;

    // A link being opened: init() when it starts, end(cancelled) when it is done.
    public static class Progress {
        private boolean ended;

        public void init() {
        }

        public void end() {
            end(false);
        }

        public void end(boolean replaced) {
        }

        public void cancel() {
            cancel(false);
        }

        public void cancel(boolean replaced) {
            if (!ended) {
                ended = true;
                end(replaced);
            }
        }

        public void onEnd() {
            if (!ended) {
                ended = true;
                end(false);
            }
        }
    }

    public static void openUrl(Context context, String url) {
        if (url != null) {
            openUrl(context, Uri.parse(url), true, true, null);
        }
    }

    public static void openUrl(Context context, Uri uri) {
        openUrl(context, uri, true, true, null);
    }

    public static void openUrl(Context context, String url, boolean allowCustom) {
        if (url != null) {
            openUrl(context, Uri.parse(url), allowCustom, true, null);
        }
    }

    /**
     * allowCustom and tryTelegraph are never read here, so every external link goes to the
     * system's browser through ACTION_VIEW, whereas the core uses them to choose Custom Tabs or an
     * instant view.
     */
    public static void openUrl(Context context, Uri uri, boolean allowCustom, boolean tryTelegraph, Progress progress) {
        if (context == null || uri == null) {
            return;
        }
        if (progress != null) {
            progress.init();
        }
        try {
            if (isInternalUri(uri, null)) {
                openAsInternalIntent(context, uri.toString());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(EXTRA_APPLICATION_ID, context.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A link on the messenger's hosts that the app doesn't open stays in the browser.
                TelegramLinkHelper.keepInBrowser(context, intent, uri);
                context.startActivity(intent);
                TelegramLinkHelper.onUrlOpened(uri, false);
            }
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
        if (progress != null) {
            progress.onEnd();
        }
    }

    // Opens the link in the in-app browser; this build has none, so the system's browser shows it.
    public static boolean openInTelegramBrowser(Context context, String url, Progress progress) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra(EXTRA_APPLICATION_ID, context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
            return false;
        }
    }

    public static void openAsInternalIntent(Context context, String url) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra(EXTRA_APPLICATION_ID, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isInternalUrl(String url, boolean[] forceBrowser) {
        return url != null && isInternalUri(Uri.parse(url), forceBrowser);
    }

    // The messenger's own links: its tg: scheme and its t.me host; the app's own invite links; and the links that the
    // manifest gives LaunchActivity (the app's links, which Android hands to the app).
    public static boolean isInternalUri(Uri uri, boolean[] forceBrowser) {
        // forceBrowser is never written here, whereas the core sets its first element for internal
        // links that still have to open in a browser.
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("tg".equalsIgnoreCase(scheme) || LinkAttributionHelper.isOwnLink(uri) || isAppLink(uri)) {
            return true;
        }
        String host = uri.getHost();
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        // Only this host counts here; the core also treats the messenger's other web hosts as
        // internal.
        return host.equals("t.me");
    }

    private static boolean isAppLink(Uri uri) {
        Context context = ApplicationLoader.applicationContext;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (LaunchActivity.class.getName().equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGetPremiumUrl(String url) {
        if (url == null) {
            return false;
        }
        String u = url.toLowerCase(Locale.ROOT);
        return u.startsWith("tg://premium_offer") || u.matches("^(https?://)?(www\\.)?t\\.me/premium_offer.*");
    }

    // Links that open inside the app need no confirmation.
    public static boolean urlMustNotHaveConfirmation(String url) {
        return isInternalUrl(url, null);
    }

    // The username of a t.me/<name> link, else null.
    public static String extractUsername(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url.contains("://") ? url : "https://" + url);
        if (!isInternalUri(uri, null) || uri.getPathSegments().isEmpty()) {
            return null;
        }
        String name = uri.getPathSegments().get(0);
        return name.matches("[A-Za-z0-9_]{3,32}") ? name : null;
    }
}
