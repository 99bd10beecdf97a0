package com.dalsaLix.storage.domain.model.mini_apps

/** One page of the mini apps catalog and the number of pages. */
data class PagedMiniApps(
    val miniapps: List<MiniApp>,
    val totalPages: Int,
)
