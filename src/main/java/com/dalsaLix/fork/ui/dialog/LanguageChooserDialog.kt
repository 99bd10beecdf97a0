package com.dalsaLix.fork.ui.dialog

import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.translation.TranslationLanguageUiModel
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.RadioColorCell
import org.telegram.ui.Components.LayoutHelper

/**
 * Picks a translation language: one radio row per language, the current one checked; a pick
 * hands its code on (null for the entry without one) and closes the sheet.
 */
class LanguageChooserDialog(
    context: Context,
    languages: List<TranslationLanguageUiModel>,
    defaultLanguageCode: String?,
    callback: Callbacks.Callback1<String?>
) : BottomSheet(context, false) {

    init {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        languages.forEach { language ->
            content.addView(RadioColorCell(context).apply {
                setCheckColor(Theme.getColor(Theme.key_radioBackground), Theme.getColor(Theme.key_dialogRadioBackgroundChecked))
                setTextAndValue(language.displayLanguage, language.languageCode == defaultLanguageCode)
                setOnClickListener {
                    callback.invoke(language.languageCode)
                    dismiss()
                }
            })
        }
        setTitle(telegramString(R.string.Language), true)
        setCustomView(ScrollView(context).apply {
            addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0))
        })
    }
}
