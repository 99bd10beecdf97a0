/*
 * Starts the app process: onCreate loads the native library, starts Koin and registers analytics,
 * crash, telemetry, connectivity and ad-reward services, and static helpers report the active
 * network's state. Analytics calls made during startup are held until the providers and the ad-day
 * ledger are set up, then released. applicationContext is set early in onCreate and activeNetwork
 * reads it, so the network helpers need onCreate to have run.
 */
package org.telegram.messenger;

import com.dalsaLix.manager.connection.ConnectivityDebugCommands;
import com.dalsaLix.manager.connection.StableConnectionManager;
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper;
import com.dalsaLix.common.AppLifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.dalsaLix.manager.ads.reach.AdsDayLedger;
import com.dalsaLix.storage.data.manager.analytics.providers.LoggerProvider;
import com.dalsaLix.storage.data.manager.analytics.providers.FirebaseAnalyticsProvider;
import com.dalsaLix.di.KoinJavaAppKt;
import org.koin.core.context.DefaultContextExtKt;
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.dalsaLix.storage.data.utils.rx.holder.BoundedIoSchedulerHolder;
import com.dalsaLix.telemetry.TelemetryHelper;
import com.dalsaLix.utils.debug.ProcessPhaseMarker;
import com.dalsaLix.utils.debug.SentryHelper;

import org.telegram.ui.Components.ForegroundDetector;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;
    public static volatile boolean mainInterfacePaused = true;
    private static volatile boolean applicationInited;

    @Override
    public void onCreate() {
        super.onCreate();
        // Analytics calls made before the providers are registered wait, and are replayed on release.
        AnalyticsManager.holdEarlyCalls();
        // Set before the library load and the services below, so anything they start can read the
        // context.
        applicationContext = getApplicationContext();
        // A failed native load is only logged, and startup goes on without it.
        try {
            // the core's native code (the voice recorder's encoder and noise suppressor)
            System.loadLibrary("tmessages");
        } catch (Throwable e) {
            FileLog.e(e);
        }
        new ForegroundDetector(this);
        DefaultContextExtKt.startKoin(KoinJavaAppKt.getKoinConfiguration(this));
        KoinJavaAppKt.loadScreenModulesInBackground(this);
        // Both providers are registered before releaseEarlyCalls at the end, so every held call
        // reaches both.
        AnalyticsManager.registerProvider(new FirebaseAnalyticsProvider());
        AnalyticsManager.registerProvider(new LoggerProvider());
        SentryHelper.init(this);
        ProcessPhaseMarker.install(this);
        TelemetryHelper.INSTANCE.init(this);
        BoundedIoSchedulerHolder.init();
        StableConnectionManager.initialize();
        ConnectivityDebugCommands.INSTANCE.register(this);
        AdsRewardHelper.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
        // The ledger is told analytics is ready just before the held calls are replayed.
        AdsDayLedger.onAnalyticsReady();
        AnalyticsManager.releaseEarlyCalls();
    }

    /**
     * Only the first call sets the flag; later calls return at once.
     */
    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }
        applicationInited = true;
    }

    /**
     * Online means an active network that has the internet capability; no active network gives
     * false.
     */
    public static boolean isNetworkOnline() {
        NetworkCapabilities capabilities = activeNetwork();
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Slow means under 500 kbps downstream: 300 gives true, 800 false, and no network gives false,
     * so being offline never counts as slow.
     */
    public static boolean isConnectionSlow() {
        NetworkCapabilities capabilities = activeNetwork();
        return capabilities != null && capabilities.getLinkDownstreamBandwidthKbps() < 500;
    }

    private static NetworkCapabilities activeNetwork() {
        // Throws a NullPointerException if applicationContext is still unset, that is, before
        // onCreate has run.
        ConnectivityManager manager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    }
}
