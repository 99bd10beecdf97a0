/*
 * Immutable profile-mark state: every setter, toggleEnabled included, returns a changed copy
 * through the data-class copy, so callers must keep the returned value.
 */
package com.dalsaLix.storage.domain.model.profile_mark

import android.graphics.Bitmap
import com.dalsaLix.storage.data.utils.extentions.isMinutesAgo

data class ProfileMark(
    val isEnabled: Boolean = false,
    val id: String = "",
    val position: ProfileMarkPositionType = ProfileMarkPositionType.TOP_RIGHT,
    val lastUpdateTime: Long = 0L,
    val isLoading: Boolean = false,
    val iconBitmap: Bitmap? = null
) {
    /**
     * Passes a two-minute span and lastUpdateTime to isMinutesAgo.
     */
    fun isUpdateTimeoutReached(): Boolean {
        return isMinutesAgo(2, lastUpdateTime)
    }

    /**
     * Built on setEnabled, so toggling twice gives a mark equal to the original.
     */
    fun toggleEnabled(): ProfileMark {
        return setEnabled(isEnabled.not())
    }

    fun setEnabled(isEnabled: Boolean): ProfileMark {
        return copy(isEnabled = isEnabled)
    }

    fun setId(id: String): ProfileMark {
        return copy(id = id)
    }

    fun setPosition(position: ProfileMarkPositionType): ProfileMark {
        return copy(position = position)
    }

    fun setLastUpdateTime(lastUpdateTime: Long): ProfileMark {
        return copy(lastUpdateTime = lastUpdateTime)
    }

    fun setLoading(isLoading: Boolean): ProfileMark {
        return copy(isLoading = isLoading)
    }

    fun setIconBitmap(iconBitmap: Bitmap?): ProfileMark {
        return copy(iconBitmap = iconBitmap)
    }

    /**
     * An argument-less copy gives an equal new instance whose iconBitmap reference is shared, not
     * duplicated.
     */
    fun copyFromJava(): ProfileMark {
        return copy()
    }

    companion object
}
