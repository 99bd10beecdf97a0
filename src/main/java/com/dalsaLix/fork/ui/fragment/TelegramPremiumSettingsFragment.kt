/*
 * Lists four toggles for Telegram Premium display features: stickers, profile badge, animated
 * avatars and emoji status. Each click reassigns the settings field with the value its toggle
 * method returns, and saveSettings passes that field to telegramPremiumManager. Unlike the other
 * settings screens, nothing here is gated on ForkPremiumHelper. Instead, the badge and
 * animated-avatar rows change their subtitle depending on hasTelegramPremium(). No handler calls
 * listView.updateItems().
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.model.settings.telegram_premium.TelegramPremiumSettings
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import org.telegram.messenger.R

class TelegramPremiumSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * Assigned in readSettings from the base class value; lateinit, so it must be read before
     * fillItems.
     */
    private lateinit var settings: TelegramPremiumSettings

    override fun isSupportEdgeToEdge() = true

    override fun getActionBarTitle() = forkString(R.string.fork_telegram_premium_customization)

    override fun readSettings() {
        settings = telegramPremiumSettings
    }

    override fun saveSettings() {
        telegramPremiumManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        // Every handler only reassigns the field; the row's isChecked reflects the new value only
        // when the items are filled again.
        items += TextCheckCellItem(
            text = telegramString(R.string.PremiumPreviewStickers),
            value = forkString(R.string.premium_settings_animate_stickers),
            isChecked = settings.shouldShowPremiumStickers,
            onClickAction = {
                settings = settings.toggleShowPremiumStickers()
            }
        )

        // Checked on every fill, so the wording follows the account's current Telegram Premium
        // status: its own description with premium, a fork-specific explanation without it.
        val subtitle = if (telegramPremiumManager.hasTelegramPremium()) {
            telegramString(R.string.PremiumPreviewProfileBadgeDescription)
        } else forkString(R.string.premium_settings_not_premium_show_badge)
        items += TextCheckCellItem(
            text = telegramString(R.string.PremiumPreviewProfileBadge),
            value = subtitle,
            isChecked = settings.isBadgeVisible,
            onClickAction = {
                settings = settings.toggleBadgeVisible()
            }
        )

        // Same rule as the badge subtitle, for the animated-avatars row.
        val subtitleAnimated = if (telegramPremiumManager.hasTelegramPremium()) {
            telegramString(R.string.PremiumPreviewAnimatedProfilesDescription)
        } else forkString(R.string.premium_settings_not_premium_animate_avatars)
        items += TextCheckCellItem(
            text = telegramString(R.string.PremiumPreviewAnimatedProfiles),
            value = subtitleAnimated,
            isChecked = settings.shouldShowAnimatedAvatars,
            onClickAction = {
                settings = settings.toggleShowAnimatedAvatars()
            }
        )

        items += TextCheckCellItem(
            text = telegramString(R.string.PremiumPreviewEmojiStatus),
            value = telegramString(R.string.PremiumPreviewEmojiStatusDescription),
            isChecked = settings.isUserStatusVisible,
            onClickAction = {
                settings = settings.toggleUserStatusVisible()
            }
        )
    }
}
