/*
 * Device-id and toast helpers that need no Activity: toasts use the application context and are
 * posted to the main looper.
 */
@file:JvmName("ContextExtKt")

package com.dalsaLix.utils.extentions.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import org.telegram.messenger.ApplicationLoader

/**
 * ANDROID_ID may come back null, and an empty string is returned then.
 */
@SuppressLint("HardwareIds")
fun Context.getAndroidDeviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

fun toast(text: String) = showLooperToast(text, false)

fun longToast(text: String) = showLooperToast(text, true)

/** Shows a toast from any thread: it is posted to the main looper. */
fun showLooperToast(text: String, isLong: Boolean = false) {
    // Even when called on the main thread, the toast is posted, so it shows only after the current
    // work ends.
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(ApplicationLoader.applicationContext, text, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
