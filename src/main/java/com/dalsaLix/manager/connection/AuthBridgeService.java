/*
 * A foreground service that keeps an auth bridge running under an ongoing low-priority
 * notification. The static start and stop methods manage a process-wide running flag and start or
 * stop the service. onStartCommand stops the service when the port extra is not positive;
 * otherwise it moves the service to the foreground with the dataSync type. When the dataSync time
 * limit is reached, onTimeout stops the service, releases the bridge through
 * StableConnectionManager and reports the bridge state, port and age to SentryHelper.
 */
package com.dalsaLix.manager.connection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.dalsaLix.utils.debug.SentryHelper;

import java.util.HashMap;
import java.util.Map;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

import timber.log.Timber;

public final class AuthBridgeService extends Service {

    private static final String CHANNEL_ID = "ime_auth_bridge";
    private static final int NOTIFICATION_ID = 8341;
    private static final String EXTRA_PORT = "port";

    /**
     * volatile makes the flag's changes from the lifecycle callbacks visible to callers of start
     * and stop on any thread.
     */
    private static volatile boolean running;

    public static void start(int port) {
        // While the flag is set, a start with a different port is ignored; the running service
        // keeps its first port.
        if (running) {
            return;
        }
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, AuthBridgeService.class);
            intent.putExtra(EXTRA_PORT, port);
            // From Android O, a service started this way must call startForeground soon
            // afterwards, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // The flag is set only if the start call did not throw, so a failed start can be
            // retried.
            running = true;
        } catch (Throwable e) {
            Timber.e(e, "auth bridge service could not be started");
        }
    }

    public static void stop() {
        if (!running) {
            return;
        }
        // The flag is cleared even when no context is available, so a later start is not blocked.
        running = false;
        Context context = ApplicationLoader.applicationContext;
        if (context == null) {
            return;
        }
        try {
            context.stopService(new Intent(context, AuthBridgeService.class));
        } catch (Throwable e) {
            Timber.e(e, "auth bridge service could not be stopped");
        }
    }

    /**
     * elapsedRealtime keeps counting during deep sleep, so the age in the timeout report includes
     * time the device was asleep.
     */
    private long createdAtMs;
    private int port;

    @Override
    public void onCreate() {
        super.onCreate();
        createdAtMs = SystemClock.elapsedRealtime();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The bridge's loopback port; a start without one has no bridge to keep alive.
        port = intent != null ? intent.getIntExtra(EXTRA_PORT, 0) : 0;
        // A missing extra reads as 0 and is handled like a null intent.
        if (port <= 0) {
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            startInForeground();
        } catch (Throwable e) {
            Timber.e(e, "auth bridge service could not go foreground");
            // Clearing the flag lets a later start try again after the foreground promotion
            // failed.
            running = false;
            stopSelf();
        }
        // Because of START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void startInForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel with an existing id
        // again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    LocaleController.getInternalString(R.string.auth_bridge_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(LocaleController.getInternalString(R.string.auth_bridge_notification_title))
                .setContentText(LocaleController.getInternalString(R.string.auth_bridge_notification_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
        // From API 29 the service type is passed, which puts the service under the dataSync time
        // limit handled in onTimeout.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called when the dataSync foreground service time limit is reached.
        stopSelf();
        // The state is read before release so that the report shows whether the bridge was still
        // active at the limit.
        boolean bridgeWasActive = StableConnectionManager.isAuthBridgeActive();
        try {
            StableConnectionManager.releaseAuthBridge();
        } catch (Throwable e) {
            Timber.e(e, "auth bridge could not be released at the dataSync time limit");
        }
        Map<String, String> details = new HashMap<>();
        details.put("bridge_active", String.valueOf(bridgeWasActive));
        details.put("port", String.valueOf(port));
        // Whole hours are truncated, so 5,400,000 ms gives 1. The value is capped at 24.
        long ageHours = (SystemClock.elapsedRealtime() - createdAtMs) / 3_600_000L;
        details.put("running_h", String.valueOf(Math.min(ageHours, 24)));
        SentryHelper.captureIssue(
                "auth_bridge_service_fgs_timeout",
                "AuthBridgeService reached the dataSync foreground service timeout",
                details
        );
    }

    @Override
    public void onDestroy() {
        // This also covers stops by stopSelf or by the system, which never pass through stop().
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
