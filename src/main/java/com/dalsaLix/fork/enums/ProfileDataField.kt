package com.dalsaLix.fork.enums

/**
 * Data rows of a profile that can be hidden.
 */
enum class ProfileDataField {
	PHONE,
	USERNAME,
	BIO,
	BIRTHDAY,
	WALLET,
}
