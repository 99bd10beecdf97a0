/*
 * The sheet's lifecycle and BaseView commands go through one MvpBaseDelegate, and that delegate's
 * mvpDelegate is also what Moxy reads as this holder's delegate. Creation runs through
 * BottomSheet's onCreateCallback, and teardown runs when the sheet is detached from the window.
 */
package com.dalsaLix.ui.base.mvp

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.ui.base.mvp.base.MvpBaseDelegate
import io.reactivex.disposables.Disposable
import moxy.MvpDelegate
import moxy.MvpDelegateHolder
import org.koin.core.component.KoinComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.BulletinFactory

/**
 * Bottom sheet with presenters: the view from [onCreateView] goes into the container when the
 * sheet is created, the presenters attach, then [onViewReady] runs. They are destroyed when the
 * sheet leaves the window.
 */
@Suppress("DEPRECATION")
abstract class MvpBottomSheet(
	context: Context,
	needFocus: Boolean,
	resourcesProvider: Theme.ResourcesProvider? = null
) : BottomSheet(context, needFocus, resourcesProvider), MvpDelegateHolder, KoinComponent, BaseView {

	// Forwards the delegate's ready callback to this sheet
	val mvpBaseDelegate: MvpBaseDelegate = object : MvpBaseDelegate(this) {
		override fun onViewReady(savedInstanceState: Bundle?) = this@MvpBottomSheet.onViewReady(savedInstanceState)
	}

	/**
	 * The content is added before mvpBaseDelegate.onCreate, which attaches the presenters and then
	 * calls onViewReady, so commands replayed on attach reach a sheet that already holds its view.
	 * A null from onCreateView adds nothing.
	 */
	init {
		onCreateCallback = {
			onCreateView(it)?.let { containerView.addView(it) }
			mvpBaseDelegate.onCreate(it)
		}
	}

	/**
	 * A null template returns false and leaves the delegate untouched; otherwise the delegate
	 * first dismisses any dialog it is still showing and then shows this one.
	 */
	override fun showDialog(dialogTemplate: Dialog?): Boolean {
		mvpBaseDelegate.showDialog(dialogTemplate ?: return false)
		return true
	}

	/**
	 * Moxy writes the presenters' state into BottomSheet's saved bundle, or into a new bundle if
	 * that one is null.
	 */
	override fun onSaveInstanceState(): Bundle = mvpBaseDelegate.onSaveInstanceState(super.onSaveInstanceState())

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		mvpBaseDelegate.onDetachedFromWindow()
	}

	open fun onCreateView(savedInstanceState: Bundle?): View? = null

	open fun onViewReady(savedInstanceState: Bundle?) = Unit

	override fun showToast(text: String) = mvpBaseDelegate.showToast(text)

	override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
		mvpBaseDelegate.showLoadingDialog(show, cancellable, disposable)
	}

	override fun finishScreen() = dismiss()

	/**
	 * An empty message shows nothing; other text goes through AndroidUtilities.replaceTags before
	 * it reaches the error bulletin, while showInfoBulletin passes its text unchanged.
	 */
	override fun showErrorBulletin(message: String) {
		if (message.isNotEmpty()) {
			BulletinFactory.of(topBulletinContainer, resourcesProvider)
				.createForkErrorBulletin(AndroidUtilities.replaceTags(message))
				.show()
		}
	}

	override fun showInfoBulletin(message: String) {
		if (message.isNotEmpty()) {
			BulletinFactory.of(topBulletinContainer, resourcesProvider)
				.createSimpleBulletin(R.raw.info, message)
				.show()
		}
	}

	override fun getMvpDelegate(): MvpDelegate<*> = mvpBaseDelegate.mvpDelegate
}
