/*
 * Holds an inclusive range of adapter positions. Equality and hashing use both ends, so equal
 * bounds make equal sections.
 */
package com.dalsaLix.fork.recycler.item.common

class ReorderSection(
    val firstPosition: Int,
    val lastPosition: Int,
) {

    fun isInside(adapterPosition: Int): Boolean {
        // Both ends are included, so a section 2..5 holds 2 and 5. If firstPosition exceeds
        // lastPosition, no position is inside.
        return adapterPosition in firstPosition..lastPosition
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReorderSection) return false

        if (firstPosition != other.firstPosition) return false
        if (lastPosition != other.lastPosition) return false

        return true
    }

    override fun hashCode(): Int {
        var result = firstPosition
        result = 31 * result + lastPosition
        return result
    }

    override fun toString(): String {
        return "ReorderSection(firstPosition=$firstPosition, lastPosition=$lastPosition)"
    }
}
