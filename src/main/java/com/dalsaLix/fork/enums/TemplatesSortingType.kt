/*
 * Orders for the templates list, with DATE as the default.
 */
package com.dalsaLix.fork.enums


enum class TemplatesSortingType {
	DATE,
	NAME,
	USAGE;

	val default: TemplatesSortingType get() = DATE
}
