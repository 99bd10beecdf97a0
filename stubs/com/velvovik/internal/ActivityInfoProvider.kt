// Stand-in for the CAS mediation SDK's activity info lookup: an activity's manifest entry.
package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

object ActivityInfoProvider {
    @JvmStatic
    fun getActivityInfo(activity: Activity): ActivityInfo =
        try {
            activity.packageManager.getActivityInfo(activity.componentName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            ActivityInfo()
        }
}
