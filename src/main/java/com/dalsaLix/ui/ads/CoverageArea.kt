/*
 * Measures how much of a target rectangle, given as [left, top, right, bottom], is left uncovered
 * by a list of cover rectangles, counting overlaps between covers only once.
 */
package com.dalsaLix.ui.ads

/**
 * Example: target [0,0,10,10] with covers [5,5,15,15] and [0,0,6,6] clips to [5,5,10,10] and
 * [0,0,6,6]; their union is 25 + 36 - 1 = 60, so 40 is returned.
 */
fun uncoveredArea(target: IntArray, covers: List<IntArray>): Long {
    val clippedCovers = covers.mapNotNull { cover ->
        val left = maxOf(cover[0], target[0])
        val top = maxOf(cover[1], target[1])
        val right = minOf(cover[2], target[2])
        val bottom = minOf(cover[3], target[3])
        if (left < right && top < bottom) intArrayOf(left, top, right, bottom) else null
    }
    return areaOf(target) - unionArea(clippedCovers)
}

private fun areaOf(area: IntArray): Long =
    maxOf(0, area[2] - area[0]).toLong() * maxOf(0, area[3] - area[1])

/**
 * Sweeps vertical strips between consecutive distinct x edges, merging the y intervals of the
 * covers that span each strip; an empty cover list gives zero.
 */
private fun unionArea(covers: List<IntArray>): Long {
    val xCoordinates = covers.flatMap { cover -> listOf(cover[0], cover[2]) }
        .distinct()
        .sorted()
    var totalArea = 0L
    for (index in 0 until xCoordinates.lastIndex) {
        val left = xCoordinates[index]
        val right = xCoordinates[index + 1]
        val activeIntervals = covers.filter { cover -> cover[0] <= left && cover[2] >= right }
            .map { cover -> cover[1] to cover[3] }
            .sortedBy { interval -> interval.first }

        var coveredY = 0L
        var currentTop = 0
        var currentBottom = 0
        var hasCurrent = false
        activeIntervals.forEach { (top, bottom) ->
            if (!hasCurrent || top > currentBottom) {
                if (hasCurrent) coveredY += currentBottom - currentTop
                currentTop = top
                currentBottom = bottom
                hasCurrent = true
            } else {
                currentBottom = maxOf(currentBottom, bottom)
            }
        }
        if (hasCurrent) coveredY += currentBottom - currentTop
        totalArea += coveredY * (right - left)
    }
    return totalArea
}
