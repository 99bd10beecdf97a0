/*
 * Lists the app editions as plain constants with no data or behavior.
 */
package com.dalsaLix.fork.enums

enum class AppEdition {
	GOOGLE_PLAY, DIRECT, BETA, RUSTORE
}
