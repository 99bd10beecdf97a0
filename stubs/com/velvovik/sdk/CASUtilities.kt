// Stand-in for the CAS mediation SDK's utilities: whether this is the app's main process.
package com.velvovik.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object CASUtilities {
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
        val name = manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
            ?: return true
        return name == context.packageName
    }
}
