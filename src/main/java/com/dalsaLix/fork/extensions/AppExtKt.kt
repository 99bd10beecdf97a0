/*
 * Answers build-type and edition questions by comparing what BuildVars reports against the enum
 * constants, and gives the application context's files folder. Every check reads BuildVars again
 * on each call, and nothing is cached. isUpdatedByStore is true for the Google Play and RuStore
 * editions only.
 */
@file:JvmName("AppExtKt")

package com.dalsaLix.fork.extensions

import com.dalsaLix.fork.enums.AppEdition
import com.dalsaLix.fork.enums.BuildType
import java.io.File
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.BuildVars

fun isDebugBuild(): Boolean = BuildVars.getBuildType() == BuildType.DEBUG

fun isExternalDebugBuild(): Boolean = BuildVars.getBuildType() == BuildType.EXTERNAL_DEBUG

fun isReleaseBuild(): Boolean = BuildVars.getBuildType() == BuildType.RELEASE

fun isGooglePlayEdition(): Boolean = BuildVars.getAppEdition() == AppEdition.GOOGLE_PLAY

fun isRuStoreEdition(): Boolean = BuildVars.getAppEdition() == AppEdition.RUSTORE

val isBetaEdition: Boolean
    get() = BuildVars.getAppEdition() == AppEdition.BETA

/** Store builds are updated by their store; the others download the new apk themselves. */
val isUpdatedByStore: Boolean
    get() = isGooglePlayEdition() || isRuStoreEdition()

/** The app's private files folder. */
val appDirectory: File
    get() = ApplicationLoader.applicationContext.filesDir
