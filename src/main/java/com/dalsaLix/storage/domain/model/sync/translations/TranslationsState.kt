/*
 * Holds three translation-option visibility flags and a Long-keyed map of per-dialog settings
 * whose entries may be null.
 */
package com.dalsaLix.storage.domain.model.sync.translations

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class TranslationsState(
    var isMessageButtonVisible: Boolean? = null,
    var isSendMenuOptionVisible: Boolean? = null,
    var isBotHelpOptionVisible: Boolean? = null,
    var dialogsTranslations: Map<Long, DialogTranslationState?>? = null
) : IFeatureSyncState {

    /**
     * True if any flag or the map is null; an empty map is valid.
     */
    override fun isNotValidState(): Boolean {
        return isMessageButtonVisible == null
                || isSendMenuOptionVisible == null
                || isBotHelpOptionVisible == null
                || dialogsTranslations == null
    }

}
