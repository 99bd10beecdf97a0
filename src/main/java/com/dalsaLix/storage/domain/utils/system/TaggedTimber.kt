package com.dalsaLix.storage.domain.utils.system

import timber.log.Timber

/**
 * Timber with a fixed tag prefix; the lambda forms build their message only when logs are enabled.
 */
class TaggedTimber(val value: String) {
    val timber: Timber.Tree
        get() = Timber.asTree()

    val tagPrefix: String = "[$value]"

    fun d(message: String) {
        timber.d("$tagPrefix $message")
    }

    inline fun d(message: () -> String) {
        if (StorageGateway.isLogsEnabled) timber.d("$tagPrefix ${message()}")
    }

    fun w(message: String) {
        timber.w("$tagPrefix $message")
    }

    inline fun w(message: () -> String) {
        timber.w("$tagPrefix ${message()}")
    }

    fun e(message: String) {
        timber.e("$tagPrefix $message")
    }

    fun e(throwable: Throwable) {
        timber.e(throwable, tagPrefix)
    }

    fun e(throwable: Throwable, message: String) {
        timber.e(throwable, "$tagPrefix $message")
    }

    inline fun e(throwable: Throwable, message: () -> String) {
        timber.e(throwable, "$tagPrefix ${message()}")
    }

    inline fun e(message: () -> String) {
        timber.e("$tagPrefix ${message()}")
    }
}
