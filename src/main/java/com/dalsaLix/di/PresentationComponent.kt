package com.dalsaLix.di

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dalsaLix.di.module.presentationAdapterModule
import com.dalsaLix.di.module.presentationCommonModule
import com.dalsaLix.di.module.presentationPresenterModule

/**
 * Loaded with the app: what the app's helpers need before any screen opens.
 */
val presentationModules = listOf(
    presentationCommonModule
)

/**
 * Loaded in the background after start ([loadScreenModulesInBackground]): the screens' presenters
 * and adapters.
 */
val presentationScreenModules = listOf(
    presentationPresenterModule,
    presentationAdapterModule
)

/**
 * Holds each activity back until the screen modules are loaded, so that its screens find their
 * presenters and adapters.
 */
object ScreenModulesGate : Application.ActivityLifecycleCallbacks {

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        awaitScreenModules()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
