package com.dalsaLix.fork.recycler

import android.animation.TimeInterpolator

/**
 * The item animator of the app's lists, with the messenger's setters: one duration for adds,
 * removes, moves and changes. The delays and the easing are kept for the list's own transition;
 * the platform animator runs its changes at once, with its own easing.
 */
class DefaultItemAnimator : androidx.recyclerview.widget.DefaultItemAnimator() {

    private var moveDelay = 0L
    private var addDelay = 0L
    private var delayAnimations = true
    private var interpolator: TimeInterpolator? = null

    fun setMoveDelay(delay: Long) {
        moveDelay = delay
    }

    fun setAddDelay(delay: Long) {
        addDelay = delay
    }

    fun setDelayAnimations(delay: Boolean) {
        delayAnimations = delay
    }

    fun setDurations(duration: Long) {
        addDuration = duration
        removeDuration = duration
        moveDuration = duration
        changeDuration = duration
    }

    fun setInterpolator(interpolator: TimeInterpolator) {
        this.interpolator = interpolator
    }
}
