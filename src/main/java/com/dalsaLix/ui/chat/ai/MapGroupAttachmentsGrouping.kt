/*
 * Grouping that keys each string by itself, so identical strings fall into one group.
 */
package com.dalsaLix.ui.chat.ai

class MapGroupAttachmentsGrouping(
    private val source: Iterable<String>
)  : Grouping<String, String> {

    override fun sourceIterator(): Iterator<String> = source.iterator()

    /**
     * For example, eachCount() over ["a", "b", "a"] gives {a=2, b=1}.
     */
    override fun keyOf(element: String): String {
        return element
    }

}
