/*
 * Evicts every cached response whose URL contains the given text, using the cache's removable URL
 * iterator.
 */
package com.dalsaLix.storage.data.utils.extentions

import okhttp3.Cache

fun Cache.removePathUrl(pathUrl: String) {
    val urlIterator = urls()
    while (urlIterator.hasNext()) {
        if (urlIterator.next().contains(pathUrl))
            urlIterator.remove()
    }
}
