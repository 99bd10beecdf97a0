/*
 * Adds Moxy MVP support to the simple recycler-adapter bottom sheet, whose base is built from a
 * context alone. Creation, state saving, detachment, dialogs, toasts and loading indicators are
 * all funnelled through a single MvpBaseDelegate. That delegate also supplies the MvpDelegate that
 * Moxy reads through getMvpDelegate.
 */
package com.dalsaLix.ui.base.mvp

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.dalsaLix.fork.ui.dialog.base.BottomSheetWithSimpleRecyclerAdapter
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.ui.base.mvp.base.MvpBaseDelegate
import io.reactivex.disposables.Disposable
import moxy.MvpDelegate
import moxy.MvpDelegateHolder
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.Components.BulletinFactory

@Suppress("DEPRECATION")
abstract class MvpBottomSheetWithSimpleRecyclerListView(
	context: Context
) : BottomSheetWithSimpleRecyclerAdapter(context), MvpDelegateHolder, KoinComponent, BaseView {

	init {
		// The subclass view, if any, is attached before delegate.onCreate. The lambda runs only
		// after construction, once mvpBaseDelegate has been assigned.
		onCreateCallback = {
			onCreateView(it)?.let { containerView.addView(it) }
			mvpBaseDelegate.onCreate(it)
		}
	}

	override fun showDialog(dialogTemplate: Dialog?): Boolean {
		// A null argument returns false immediately; otherwise the delegate shows the dialog.
		mvpBaseDelegate.showDialog(dialogTemplate ?: return false)
		return true
	}

	/**
	 * The delegate receives the superclass state and returns the Bundle to keep.
	 */
	override fun onSaveInstanceState(): Bundle = mvpBaseDelegate.onSaveInstanceState(super.onSaveInstanceState())

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		// Detachment is reported to the delegate only after the base class finishes its own
		// handling.
		mvpBaseDelegate.onDetachedFromWindow()
	}

	@Suppress("SameParameterValue")
	open fun onCreateView(savedInstanceState: Bundle?): View? = null

	open fun onViewReady(savedInstanceState: Bundle?) = Unit

	override fun showToast(text: String) = mvpBaseDelegate.showToast(text)
	override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
		mvpBaseDelegate.showLoadingDialog(show, cancellable, disposable)
	}

	override fun finishScreen() = dismiss()

	override fun showErrorBulletin(message: String) {
		// Blank input is ignored, and tagged text is converted by replaceTags before display.
		if (message.isNotEmpty()) {
			BulletinFactory.of(topBulletinContainer, resourcesProvider)
				.createForkErrorBulletin(AndroidUtilities.replaceTags(message))
				.show()
		}
	}

	override fun getMvpDelegate(): MvpDelegate<*> = mvpBaseDelegate.mvpDelegate

	// Forwards the delegate's ready callback to this sheet
	private val mvpBaseDelegate = object : MvpBaseDelegate(this) {
		override fun onViewReady(savedInstanceState: Bundle?) = this@MvpBottomSheetWithSimpleRecyclerListView.onViewReady(savedInstanceState)
	}
}
