/*
 * Shows a bottom sheet for editing translation settings: a target language and an on/off switch
 * for incoming messages, the same for outgoing messages, and an auto-translate switch. The sheet
 * is its own AdapterDelegate, so the list view calls fillItems to build its rows from the current
 * settings value. Each toggle or language pick replaces settings with the value returned by the
 * matching settings method, and a pick also calls listView.updateItems to rebuild the rows. Edits
 * stay inside the sheet until Save passes the latest settings and the auto-translate flag to
 * callback. At most one language chooser is open at a time, and it is dismissed when the sheet
 * leaves the window.
 */
package com.dalsaLix.fork.ui.dialog

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.translations.DialogTranslationSettings
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.NotificationsCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.BottomSheetButtonsContainer
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.translation.TranslationLanguageUiModel
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.storage.data.utils.extentions.prepend
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

class DialogTranslationSettingsDialog(
    context: Context,
    private val dialogId: Long,
    private val languages: List<TranslationLanguageUiModel>,
    private var settings: DialogTranslationSettings,
    private val callback: Callbacks.Callback2<DialogTranslationSettings, Boolean>,
    private val onRestrictedLanguagesClick: Callbacks.Callback,
    private val isPremium: Boolean,
    private val onPremiumRequired: Callbacks.Callback
) : BottomSheet(context, false), AdapterDelegate {
    /**
     * Each view is built on first access. initRootView reads listView and buttonsContainer, so the
     * first read of rootView creates all three.
     */
    private val rootView by unsafeLazy { initRootView() }
    private val listView by unsafeLazy { initListView() }
    private val buttonsContainer by unsafeLazy { initButtonsContainer() }

    private var languageChooserDialog: BottomSheet? = null
    /**
     * Changed only by the auto-translate row's toggle. It leaves this sheet only through the Save
     * callback.
     */
    private var isAutoTranslateEnabled: Boolean = false

    init {
        setApplyTopPadding(false)
        // Seeded from whether the translate feature is available, not from the per-chat settings.
        isAutoTranslateEnabled = messagesController.translateController.isFeatureAvailable

        // Reading rootView here creates the list and the buttons container through their lazy
        // initializers.
        setCustomView(rootView)

        setApplyBottomPadding(false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Closes any chooser that is still open so it does not outlive this sheet. Clearing the
        // field drops the reference.
        languageChooserDialog?.dismiss()
        languageChooserDialog = null
    }

    /**
     * Rebuilds all four rows from the current settings. The lambdas read settings when they run,
     * so they see changes made after this call even before the list is rebuilt.
     */
    override fun fillItems(items: MutableList<SimpleItem>) {
        val chatsSection = HeaderCellItem(R.string.language_settings_text_messages.forkString)

        // A null code and a code missing from languages both end with the app-language label. For
        // example, "xx" with no match gives the same text as null.
        val incomingLanguage = languages.find { it.languageCode == settings.incomingTargetLangCode }
        val incomingTitle = R.string.language_settings_in_text_translate.forkString
        val incomingText = settings.incomingTargetLangCode?.let {
            if (incomingLanguage == null) R.string.language_settings_app_language.forkString
            else LocaleController.formatStringInternal(
                R.string.language_settings_selected_language,
                incomingLanguage.displayLanguage
            )
        } ?: R.string.language_settings_app_language.forkString
        // The toggle action below replaces settings but does not call updateItems.
        val incomingChecked = settings.isIncomingTranslationEnabled
        val incomingChatCell = NotificationsCheckCellItem(
            text = incomingTitle,
            value = incomingText,
            isChecked = incomingChecked,
            onCheckBoxToggleAction = {
                settings = settings.toggleIncomingTranslationEnabled()
            },
            onClickAction = {
                showLanguageChooserDialog(
                    LanguageChooserDialog(
                        context,
                        languages = languages.toMutableList().apply {
                            // Adds a first entry with a null code so the user can go back to
                            // following the app language. Picking it stores null as the incoming
                            // target.
                            prepend(
                                TranslationLanguageUiModel(
                                    languageCode = null,
                                    displayLanguage = R.string.language_settings_app_language.forkString
                                )
                            )
                        },
                        defaultLanguageCode = settings.incomingTargetLangCode,
                        callback = {
                            settings = settings.setIncomingTargetLangCode(it)
                            listView.updateItems()
                        }
                    )
                )
            }
        )

        val outgoingTitle = R.string.language_settings_out_text_translate.forkString
        // Unlike the incoming row, there is no app-language fallback here. A null or unmatched
        // outgoing code formats the label with an empty string.
        val outgoingText = LocaleController.formatStringInternal(
            R.string.language_settings_selected_language,
            languages.find { it.languageCode == settings.outgoingTargetLangCode }?.displayLanguage.orEmpty()
        )
        val outgoingChecked = settings.isOutgoingTranslationEnabled
        val outgoingChatCell = NotificationsCheckCellItem(
            text = outgoingTitle,
            value = outgoingText,
            isChecked = outgoingChecked,
            onCheckBoxToggleAction = {
                settings = settings.toggleOutgoingTranslationEnabled()
            },
            onClickAction = {
                showLanguageChooserDialog(
                    LanguageChooserDialog(
                        context,
                        languages = languages.toMutableList(),
                        defaultLanguageCode = settings.outgoingTargetLangCode,
                        callback = {
                            if (it != null) {
                                // A null pick is ignored, so the outgoing target can't be cleared.
                                // This list also has no null entry.
                                settings = settings.setOutgoingTargetLangCode(it)
                                listView.updateItems()
                            }
                        }
                    )
                )
            }
        )

        items.addAll(
            chatsSection,
            incomingChatCell,
            outgoingChatCell
        )

        // The toggle flips isAutoTranslateEnabled whether or not the user is premium. Only the
        // click action checks isPremium.
        items.add(
            TextCheckCellItem(
                text = R.string.language_settings_auto_translate.forkString,
                isChecked = isAutoTranslateEnabled,
                onCheckBoxToggleAction = {
                    isAutoTranslateEnabled = !isAutoTranslateEnabled
                },
                isLocked = !isPremium,
                onClickAction = {
                    if (isPremium) {
                        // Premium users tap through to the restricted-languages screen. Other
                        // users get the locked row, and a tap calls onPremiumRequired instead.
                        onRestrictedLanguagesClick()
                    } else {
                        onPremiumRequired()
                    }
                }
            )
        )
    }

    /**
     * A vertical column: the list on top and a 52-high button bar under it.
     */
    private fun initRootView() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite))

        addView(listView)
        addView(buttonsContainer, LayoutHelper.createLinear(MATCH_PARENT, 52))
    }

    private fun initListView() = SimpleRecyclerListView(context, this)

    private fun initButtonsContainer() = BottomSheetButtonsContainer(
        this,
        telegramString(R.string.Save),
        {
            // The only point where the edited settings and the auto-translate flag leave this
            // sheet.
            callback(settings, isAutoTranslateEnabled)
        }
    )

    /**
     * Dismisses the current chooser before storing and showing the new one, so at most one is
     * open. Passing null only closes the current one.
     */
    private fun showLanguageChooserDialog(chooserDialog: LanguageChooserDialog?) {
        languageChooserDialog?.dismiss()
        languageChooserDialog = chooserDialog
        languageChooserDialog?.show()
    }

    /**
     * With both of these returning false, neither a swipe nor a tap outside closes the sheet.
     */
    override fun canDismissWithSwipe(): Boolean {
        return false
    }

    override fun canDismissWithTouchOutside(): Boolean {
        return false
    }
}
