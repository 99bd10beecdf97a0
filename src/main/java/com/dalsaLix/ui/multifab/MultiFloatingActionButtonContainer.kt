/*
 * Shows one mini floating action button per FloatingActionButtonType in a vertical stack, and each
 * click passes that button's type to listener. setButtons rebuilds the children only when the set
 * of types changes; otherwise it just refreshes colors. New buttons start hidden, so show is
 * needed to reveal them. show and updateColors apply to every FragmentFloatingButton child.
 */
package com.dalsaLix.ui.multifab

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.utils.extentions.model.filter.bindMini
import org.telegram.ui.Components.FragmentFloatingButton
import org.telegram.ui.Components.LayoutHelper

class MultiFloatingActionButtonContainer(context: Context, val listener: Callback1<FloatingActionButtonType>) : LinearLayout(context) {

	/**
	 * Holds the last set given to setButtons, which compares against it by equality to skip
	 * rebuilding.
	 */
	private var buttonTypes: Set<FloatingActionButtonType> = emptySet()

	init {
		orientation = VERTICAL
		clipChildren = false
		clipToPadding = false
	}

	companion object {
		private const val FAB_SIZE = 48
	}

	fun setButtons(buttons: Set<FloatingActionButtonType>) {
		// An equal set keeps the existing views and their visibility, so only colors are
		// refreshed.
		if (buttonTypes == buttons) {
			updateColors()
			return
		}
		buttonTypes = buttons
		removeAllViews()
		// Reversed so the first type in the set's iteration order becomes the bottom child.
		for (type in buttons.reversed()) {
			addView(createFab(type), LayoutHelper.createLinear(FAB_SIZE, FAB_SIZE, Gravity.CENTER, 0, 0, 0, 0))
		}
		updateColors()
	}

	/**
	 * Counts the configured types, not the buttons on screen, so it stays the same after
	 * show(false).
	 */
	val visibleButtonsCount: Int
		get() = buttonTypes.size

	fun show(show: Boolean) {
		for (i in 0 until childCount) {
			val chBtn = getChildAt(i)
			if (chBtn is FragmentFloatingButton) {
				chBtn.setButtonVisible(show, true)
			}
		}
	}

	fun updateColors() {
		for (i in 0 until childCount) {
			val chBtn = getChildAt(i)
			if (chBtn is FragmentFloatingButton) {
				chBtn.updateColors()
			}
		}
	}

	private fun createFab(type: FloatingActionButtonType): FragmentFloatingButton {
		val button = FragmentFloatingButton(context, null, true)
		// Hidden without animation, so the button appears only after a later show(true).
		button.setButtonVisible(false, false)
		type.bindMini(button.imageView)
		button.setOnClickListener { listener.invoke(type) }
		return button
	}
}
