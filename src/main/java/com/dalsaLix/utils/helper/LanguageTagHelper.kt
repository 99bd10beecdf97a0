/*
 * Chooses the tag for content from the current language and any non-null pack codes. If no
 * candidate looks Chinese, the current language comes back unchanged. Otherwise the result is
 * always "zh-Hant" or "zh-Hans".
 */
package com.dalsaLix.utils.helper

object LanguageTagHelper {
    private val TRADITIONAL_MARKERS = listOf(
        "hant",
        "cht",
        "big5",
        "zhtw",
        "zhhk",
        "zhmo",
        "taiwan",
        "hongkong",
        "traditional",
    )

    fun resolveContentLanguageTag(
        currentLanguage: String,
        vararg packCodes: String?,
    ): String {
        val candidates = packCodes.filterNotNull() + currentLanguage
        val isChinese = candidates.any { it.isChinese() }
        if (!isChinese) {
            return currentLanguage
        }

        val isTraditional = candidates.any { it.isTraditionalChineseTag() }
        return if (isTraditional) "zh-Hant" else "zh-Hans"
    }

    private fun String.isChinese(): Boolean {
        val primaryTag = split('-', '_').any { it.equals("zh", ignoreCase = true) }
        return primaryTag || compact().startsWith("zh")
    }

    /**
     * Markers are matched on the compacted form, so "zh_TW" becomes "zhtw" and gives "zh-Hant",
     * while "zh-CN" becomes "zhcn" and falls to "zh-Hans".
     */
    private fun String.isTraditionalChineseTag(): Boolean {
        val compactValue = compact()
        return TRADITIONAL_MARKERS.any { compactValue.contains(it) }
    }

    private fun String.compact(): String {
        return lowercase().filter { it.isLetterOrDigit() }
    }
}
