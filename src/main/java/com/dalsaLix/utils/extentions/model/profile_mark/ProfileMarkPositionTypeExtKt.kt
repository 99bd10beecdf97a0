/*
 * Resolves a localized title for each profile mark position by choosing a string resource in the
 * when and passing it to forkString.
 */
package com.dalsaLix.utils.extentions.model.profile_mark

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkPositionType

import org.telegram.messenger.R

fun ProfileMarkPositionType.getTitle(): String = forkString(
    when (this) {
        // Side positions map to their centered strings, for example TOP gives the top-center
        // title.
        ProfileMarkPositionType.TOP -> R.string.profile_mark_settings_position_top_center
        ProfileMarkPositionType.BOTTOM -> R.string.profile_mark_settings_position_bottom_center
        ProfileMarkPositionType.LEFT -> R.string.profile_mark_settings_position_left_center
        ProfileMarkPositionType.RIGHT -> R.string.profile_mark_settings_position_right_center
        // Corner positions map to the matching corner strings, for example TOP_LEFT gives the
        // top-left title.
        ProfileMarkPositionType.TOP_LEFT -> R.string.profile_mark_settings_position_top_left
        ProfileMarkPositionType.TOP_RIGHT -> R.string.profile_mark_settings_position_top_right
        ProfileMarkPositionType.BOTTOM_LEFT -> R.string.profile_mark_settings_position_bottom_left
    }
)
