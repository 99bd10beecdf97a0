/*
 * Holds one user's per-dialog translation settings: on/off flags for incoming and outgoing text,
 * each with a target language code.
 */
package com.dalsaLix.storage.data.locale.db.model.translation

data class DialogTranslationDbEntity(
    val userId: Long,
    val dialogId: Long,
    val isInTextTranslateEnabled: Boolean,
    val inTextTranslateTargetLangCode: String?,
    val isOutTextTranslateEnabled: Boolean,
    val outTextTranslateTargetLangCode: String
) {
    companion object
}
