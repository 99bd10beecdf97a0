package com.dalsaLix.manager.ads

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import org.telegram.ui.Components.ForegroundDetector

/** Whether a fullscreen ad can show now: the app in front, the screen on and unlocked. */
object FullscreenForegroundCheck {

    fun isAppInFront(context: Context): Boolean = notInFrontReason(context) == null

    /** Why the app is not in front ("background", "screen_off", "keyguard", "importance_N"), or null. */
    fun notInFrontReason(context: Context): String? {
        if (!ForegroundDetector.getInstance().isForeground) return "background"
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (power != null && !power.isInteractive) return "screen_off"
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (keyguard != null && keyguard.isKeyguardLocked) return "keyguard"
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        if (state.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return "importance_${state.importance}"
        }
        return null
    }
}
