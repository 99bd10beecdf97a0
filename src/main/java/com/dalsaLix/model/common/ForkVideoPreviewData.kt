package com.dalsaLix.model.common

/** The intro video of a premium feature: where it is fetched from and the name it is cached under. */
data class ForkVideoPreviewData(
    val videoUrl: String,
    val videoName: String,
    val isVoice: Boolean,
    val isForceLoop: Boolean,
)
