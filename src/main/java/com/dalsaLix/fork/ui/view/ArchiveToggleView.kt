/*
 * An action bar item that switches between an archive icon and a list icon with a two-step
 * animation. Setting isArchiveSelected, from a click or from code, starts the first step: the icon
 * shrinks to zero scale while any animators from the Delegate play alongside it. When that step
 * ends, the icon is swapped, Delegate.onToggle gets the new value and a second step grows the icon
 * back. toggleAnimator always holds whichever step was started last.
 */
package com.dalsaLix.fork.ui.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.dalsaLix.fork.extensions.toThemedColor
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

class ArchiveToggleView(context: Context, val delegate: Delegate) : ActionBarMenuItem(
    context,
    null,
    toThemedColor(Theme.key_actionBarDefaultSelector),
    toThemedColor(Theme.key_actionBarDefaultIcon),
    true
) {

    private var toggleAnimator: AnimatorSet? = null

    /**
     * Any assignment, even to the same value, starts the full swap animation and ends in one
     * onToggle call.
     */
    var isArchiveSelected = false
        set(value) {
            field = value
            animateSwitchArchive(true)
        }

    private var toggleButton: ImageView? = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
    }

    /**
     * True only while the step held in toggleAnimator is running. Clicks check it so a second
     * toggle cannot start halfway through.
     */
    val isAnimationRunning get() = toggleAnimator?.isRunning == true

    init {
        addView(toggleButton, LayoutHelper.createFrame(36, 36, Gravity.CENTER))

        setOnClickListener {
            if (isAnimationRunning) return@setOnClickListener

            isArchiveSelected = !isArchiveSelected
        }

        updateIcon()
        updateColors()
    }

    fun updateColors() {
        // MULTIPLY tints the icon's pixels with the action bar title colour.
        toggleButton?.colorFilter = PorterDuffColorFilter(
            Theme.getColor(Theme.key_actionBarDefaultTitle), PorterDuff.Mode.MULTIPLY
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        toggleAnimator?.cancel()
    }

    private fun updateIcon() {
        // The icon shows the target of a tap: the list icon while archive is selected, and the
        // archive icon otherwise.
        toggleButton?.setImageResource(
            if (isArchiveSelected) R.drawable.msg_list else R.drawable.msg_archive
        )
    }

    private fun animateSwitchArchive(isDisappear: Boolean) {
        val animators = ArrayList<Animator>()

        animators.add(
            ObjectAnimator.ofFloat(
                toggleButton,
                View.ALPHA,
                if (isDisappear) 0.9f else 1f
            )
        )
        animators.add(
            ObjectAnimator.ofFloat(
                toggleButton,
                View.SCALE_X,
                if (isDisappear) 0f else 1f
            )
        )
        animators.add(
            ObjectAnimator.ofFloat(
                toggleButton,
                View.SCALE_Y,
                if (isDisappear) 0f else 1f
            )
        )
        // The delegate's animators join the same set, so the 150ms duration set below applies to
        // them too. Each step therefore takes 150ms, about 300ms for the whole swap.
        animators.addAll(delegate.onAnimate(isDisappear))

        toggleAnimator = AnimatorSet().apply {
            playTogether(animators)
            duration = 150

            // After the icon has shrunk, swap it, notify the delegate and play the appearing half
            if (isDisappear) {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(transition: Animator) = Unit

                    override fun onAnimationEnd(transition: Animator) {
                        updateIcon()
                        delegate.onToggle(isArchiveSelected)

                        // The appearing step is started with no listener, so the chain stops after
                        // it.
                        animateSwitchArchive(false)
                    }

                    override fun onAnimationCancel(transition: Animator) = Unit

                    override fun onAnimationRepeat(transition: Animator) = Unit
                })
            }
            start()
        }
    }

    interface Delegate {
        fun onToggle(isArchiveSelected: Boolean)

        fun onAnimate(isDisappear: Boolean): List<Animator>
    }
}
