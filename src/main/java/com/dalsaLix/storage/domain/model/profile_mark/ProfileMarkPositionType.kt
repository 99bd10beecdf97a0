/*
 * Seven mark positions, each carrying an angle measured clockwise from the top and a flag for the
 * three diagonal corners.
 */
package com.dalsaLix.storage.domain.model.profile_mark

enum class ProfileMarkPositionType(val degrees: Int, val isCorner: Boolean = false) {
    TOP_LEFT(degrees = 315, isCorner = true),
    TOP(degrees = 0),
    TOP_RIGHT(degrees = 45, isCorner = true),
    RIGHT(degrees = 90),
    BOTTOM(degrees = 180),
    BOTTOM_LEFT(degrees = 225, isCorner = true),
    LEFT(degrees = 270);

    companion object {
        fun map(string: String?): ProfileMarkPositionType {
            // Exact, case-sensitive name match; null or unknown text gives TOP_RIGHT.
            return ProfileMarkPositionType.entries.find { it.name == string } ?: TOP_RIGHT
        }
    }
}
