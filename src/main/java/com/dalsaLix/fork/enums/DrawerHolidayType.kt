package com.dalsaLix.fork.enums

/**
 * The holiday decoration of the drawer header.
 */
enum class DrawerHolidayType {
	NONE,
	NEW_YEAR,
}
