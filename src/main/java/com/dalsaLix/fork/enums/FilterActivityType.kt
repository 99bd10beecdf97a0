/*
 * Pairs each filter screen type with an icon size and a left margin.
 */
package com.dalsaLix.fork.enums

enum class FilterActivityType(
	val iconSize: Int,
	val iconLeftMargin: Int
) {
	FILTER(
		iconSize = 24,
		iconLeftMargin = 16
	),
	TOPIC(
		iconSize = 40,
		iconLeftMargin = 6
	)
}
