package com.dalsaLix.storage.domain.model.connection

/**
 * Выбор качества в экономном режиме: варианты до 480p включительно,
 * а если таких нет — наименьший по площади.
 */
internal object SaveTrafficQualityPolicy {

    /** Индекс выбранного варианта или -1, если список пуст или какой-то вариант уже кэширован. */
    fun pickSingle(variants: List<Variant>): Int {
        if (variants.isEmpty()) return -1
        if (variants.any { it.isCached }) return -1
        val small = variants.indices.filter { variants[it].p <= 480 }
        // The largest variant up to 480p wins. For example, 640x360 and 854x480 give the 854x480
        // one.
        return if (small.isNotEmpty()) small.maxBy { area(variants[it]) } else variants.indices.minBy { area(variants[it]) }
    }

    /** Наибольшие ширина и высота среди допустимых вариантов; `null`, если список пуст или
     * какой-то вариант уже кэширован. */
    fun maxAdaptiveFrame(variants: List<Variant>): Pair<Int, Int>? {
        if (variants.isEmpty()) return null
        if (variants.any { it.isCached }) return null
        // Width and height are maxed separately, so the pair may match no single variant.
        val candidates = variants.filter { it.p <= 480 }.ifEmpty { listOf(variants.minBy { area(it) }) }
        return Pair(candidates.maxOf { it.width }, candidates.maxOf { it.height })
    }

    /**
     * Long keeps width times height from overflowing Int.
     */
    private fun area(variant: Variant): Long = variant.width.toLong() * variant.height

    class Variant(val p: Int, val width: Int, val height: Int, val isCached: Boolean)
}
