/*
 * Supplies Java callers with a concrete constructor path into the MVP recycler bottom sheet. The
 * secondary constructor takes the context from the fragment's parent activity. Koin lookups go
 * through the global container reached via KoinJavaComponent.
 */
package com.dalsaLix.ui.base.mvp

import android.content.Context
import org.koin.core.Koin
import org.koin.java.KoinJavaComponent
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme

abstract class JavaMvpBottomSheetWithRecyclerListView(
	context: Context,
	fragment: BaseFragment?,
	hasFixedSize: Boolean,
	isGridView: Boolean,
	disableFullscreenPadding: Boolean,
	resourcesProvider: Theme.ResourcesProvider?
) : MvpBottomSheetWithRecyclerListView(context, fragment, hasFixedSize, isGridView, disableFullscreenPadding, resourcesProvider) {

	@JvmOverloads
	constructor(
		fragment: BaseFragment,
		hasFixedSize: Boolean,
		isGridView: Boolean,
		disableFullscreenPadding: Boolean = false,
		resourcesProvider: Theme.ResourcesProvider? = null) : this(fragment.parentActivity, fragment, hasFixedSize, isGridView, disableFullscreenPadding, resourcesProvider)

	override fun getKoin(): Koin = KoinJavaComponent.getKoin()
}
