/*
 * Per-page bundle of tab title, list adapter and floating button icon resource.
 */
package com.dalsaLix.ui.pager

import androidx.annotation.DrawableRes
import org.telegram.ui.Components.RecyclerListView

data class ViewPageData(
	val tabTitle: String,
	val listAdapter: RecyclerListView.SelectionAdapter,
	@DrawableRes val fabIconResId: Int,
)
