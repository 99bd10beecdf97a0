/*
 * Plain-function and String-receiver forms that forward to the ContextExtKt helpers.
 */
@file:JvmName("ContextReceiverExtKt")

package com.dalsaLix.utils.extentions.common

import android.content.Context

fun getAndroidDeviceId(context: Context): String = context.getAndroidDeviceId()

fun String.showLooperToast(isLong: Boolean = false) = showLooperToast(this, isLong)
