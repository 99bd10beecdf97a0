/*
 * Orders translation languages by their displayLanguage strings through the supplied string
 * comparator, so the ordering rules, case handling included, come from the caller.
 */
package com.dalsaLix.ui.chat

import com.dalsaLix.model.translation.TranslationLanguageUiModel

class ChatPresenterLoadTextTranslateLanguagesComparator(
    private val comparator: Comparator<String>
) : Comparator<TranslationLanguageUiModel> {

    override fun compare(o1: TranslationLanguageUiModel, o2: TranslationLanguageUiModel) =
        comparator.compare(o1.displayLanguage, o2.displayLanguage)
}
