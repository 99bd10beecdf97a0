/*
 * Maps dialogs folders to fixed ids: MAIN 0, ARCHIVE 1, HIDDEN 2.
 */
package com.dalsaLix.fork.enums

enum class DialogsFolder(val id: Int) {
	MAIN(0),
	ARCHIVE(1),
	HIDDEN(2)
}
