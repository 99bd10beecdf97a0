package com.dalsaLix.fork.enums

import org.telegram.messenger.R

/**
 * The app's social network links in the drawer.
 */
enum class DrawerSocialNetwork(val iconResId: Int) {
	CHANNEL(R.drawable.msg_channel),
	CHAT(R.drawable.msg_groups),
}
