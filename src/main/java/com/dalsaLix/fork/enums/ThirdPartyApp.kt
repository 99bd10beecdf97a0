package com.dalsaLix.fork.enums

/**
 * Other apps the app checks for by package name.
 */
enum class ThirdPartyApp(val packageName: String) {
	GOOGLE_PLAY("com.android.vending"),
	RUSTORE("ru.vk.store"),
}
