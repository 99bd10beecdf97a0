package com.dalsaLix.manager.ads

/** Which search results list an ad cell stands in: none, or the found messages. */
enum class AdSearchResultPlacement {
    NONE,
    MESSAGES,
}
