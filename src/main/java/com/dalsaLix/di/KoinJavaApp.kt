package com.dalsaLix.di

import android.app.Application
import android.content.Context

import com.dalsaLix.billing.data.di.billingModule
import com.dalsaLix.storage.data.di.dataModules
import com.dalsaLix.storage.domain.di.domainModules
import com.dalsaLix.utils.debug.SentryHelper

import java.util.concurrent.CountDownLatch

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.KoinConfiguration
import org.koin.dsl.koinConfiguration
import org.telegram.messenger.FileLog

/**
 * Written only by the loader thread, before the latch opens. Every awaitScreenModules call after
 * that rethrows it.
 */
@Volatile
private var screenModulesFailure: Throwable? = null

// Tid потока фоновой догрузки, пока он работает; 0 — если поток не запущен или уже завершён.
@Volatile
private var screenModulesLoaderTid = 0

/**
 * Counted down exactly once, in the loader's finally block, so it opens on success, on failure and
 * on a skipped load alike.
 */
private val screenModulesLoaded = CountDownLatch(1)

/**
 * Конфигурация Koin для запуска приложения.
 */
fun getKoinConfiguration(context: Context): KoinConfiguration {
    return koinConfiguration {
        androidContext(context)
        androidLogger()
        modules(
            featureModules +
                    dataModules +
                    domainModules +
                    presentationModules +
                    billingModule
        )
    }
}

/**
 * Догружает [presentationScreenModules] в отдельном фоновом потоке.
 */
fun loadScreenModulesInBackground(application: Application) {
    application.registerActivityLifecycleCallbacks(ScreenModulesGate)
    kotlin.concurrent.thread(name = "koin-screen-modules") {
        screenModulesLoaderTid = android.os.Process.myTid()
        try {
            // If Koin is not running, screenModulesFailure stays null, so awaitScreenModules
            // returns normally even though nothing was loaded.
            if (GlobalContext.getOrNull() != null) {
                loadKoinModules(presentationScreenModules)
            } else {
                // Koin не запущен — экраны не найдут свои модули, сообщаем об этом в Sentry
                SentryHelper.captureIssue(
                    "koin_screen_modules_skipped",
                    "Koin was not started when the screen modules were to be loaded"
                )
            }
        } catch (t: Throwable) {
            screenModulesFailure = t
            FileLog.e(t)
        } finally {
            // Срабатывает при любом исходе: awaitScreenModules не должен повиснуть на несчитанном latch.
            // Tid сбрасывается, чтобы ожидающий не менял приоритет уже завершённого потока.
            screenModulesLoaderTid = 0
            screenModulesLoaded.countDown()
        }
    }
}

internal fun awaitScreenModules() {
    // Уже загружено — ждать не нужно
    if (screenModulesLoaded.count != 0L) {
        // Поднимаем приоритет потока догрузки, пока на него ждут
        val loaderTid = screenModulesLoaderTid
        if (loaderTid != 0) {
            try {
                android.os.Process.setThreadPriority(loaderTid, android.os.Process.THREAD_PRIORITY_DISPLAY)
            } catch (e: Exception) {
                // Приоритеты не критичны, они идут по принципу best effort
                FileLog.e(e, false)
            }
        }
        // Blocks the calling thread until the loader finishes, however long the load takes.
        screenModulesLoaded.await()
    }

    // This check runs on every call, including the fast path. Every caller therefore gets the
    // failure, not only the first one.
    screenModulesFailure?.let { throw IllegalStateException("Koin screen modules failed to load", it) }
}
