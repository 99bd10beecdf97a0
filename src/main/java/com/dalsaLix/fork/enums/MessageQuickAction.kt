package com.dalsaLix.fork.enums

/**
 * What a gesture on a message does.
 */
enum class MessageQuickAction {
	NONE,
	REPLY,
	FORWARD,
	COPY,
	EDIT,
	DELETE,
	PIN,
	SELECT,
	TRANSLATE,
	BOOKMARK,
}
