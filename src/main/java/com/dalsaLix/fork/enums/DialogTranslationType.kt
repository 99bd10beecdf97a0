/*
 * Lists three dialog translation kinds: incoming, outgoing and reply.
 */
package com.dalsaLix.fork.enums

enum class DialogTranslationType {
	INCOMING, OUTGOING, REPLY
}
