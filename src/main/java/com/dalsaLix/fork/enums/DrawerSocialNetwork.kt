package com.dalsaLix.fork.enums

import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.koin.java.KoinJavaComponent
import org.telegram.messenger.R

/**
 * The app's social network links in the drawer: its news and its support chat, by the usernames
 * that the remote config gives.
 */
enum class DrawerSocialNetwork(val iconResId: Int, private val username: () -> String?) {
	CHANNEL(R.drawable.msg_channel, { KoinJavaComponent.get<AppConfigPreferenceHelper>(AppConfigPreferenceHelper::class.java).newsBotUsername }),
	CHAT(R.drawable.msg_groups, { ForkPremiumHelper.supportChatUsername }),
	;

	val link: String
		get() = "https://t.me/${username()}"
}
