package com.dalsaLix.fork.enums

/**
 * What a passcode locks: the archive, the cloud (saved messages) or one dialog.
 */
enum class PasscodeSectionType {
	ARCHIVE,
	CLOUD,
	DIALOG,
}
