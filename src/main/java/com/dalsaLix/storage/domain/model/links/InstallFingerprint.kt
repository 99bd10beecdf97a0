package com.dalsaLix.storage.domain.model.links

/**
 * Device fingerprint describing the current install.
 *
 * @property installedAtSeconds install time in epoch seconds.
 * @property screenWidthDp screen width in density-independent pixels.
 * @property screenHeightDp screen height in density-independent pixels.
 * @property pixelRatio device pixel density.
 * @property timezone timezone identifier.
 * @property deviceModel device model string.
 */
data class InstallFingerprint(
    val installedAtSeconds: Long,
    val screenWidthDp: Int,
    val screenHeightDp: Int,
    val pixelRatio: Float,
    val timezone: String,
    val deviceModel: String,
)
