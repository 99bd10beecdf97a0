package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import org.telegram.messenger.R

/**
 * Which camera a round video starts with.
 */
enum class RoundVideoCameraType : ITitleProvider {
	FRONT,
	BACK,
	ASK;

	override val title: String
		get() = when (this) {
			FRONT -> forkString(R.string.round_video_camera_front)
			BACK -> forkString(R.string.round_video_camera_back)
			ASK -> forkString(R.string.round_video_camera_ask)
		}

	companion object {
		/** The type stored under name, FRONT when none matches. */
		fun fromName(name: String?): RoundVideoCameraType = entries.firstOrNull { it.name.equalsIgnoreCase(name ?: "") } ?: FRONT
	}
}
