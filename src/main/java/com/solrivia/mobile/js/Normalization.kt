package com.solrivia.mobile.js

import java.math.BigDecimal
import java.math.RoundingMode

/** Clamps to [0, 1]; `null` for `null` and for `NaN`. */
fun Double?.clamp01(): Double? {
  val v = this ?: return null
  if (v.isNaN()) return null
  return when {
    // Negative infinity clamps to 0 and positive infinity to 1.
    v < 0.0 -> 0.0
    v > 1.0 -> 1.0
    else -> v
  }
}

/** Rounds half-up to 2 decimal places. */
fun Double?.round2(): Double? =
  this?.let {
    // valueOf goes through the decimal string, so 1.005 rounds to 1.01 and 2.344 to 2.34.
    BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP).toDouble()
  }

/** Divides the value by [max]; `null` counts as 0. */
fun Int?.from0to255ToUnit(max: Double): Double = (this ?: 0) / max
