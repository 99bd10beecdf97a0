/*
 * Lists build types as plain constants with no data or behavior.
 */
package com.dalsaLix.fork.enums

enum class BuildType {
	RELEASE, PRE_RELEASE, EXTERNAL_DEBUG, DEBUG
}
