/*
 * Waits across frames until conditionCheckAction returns true, then runs onPreDrawAction once and
 * unregisters itself. addConditionPreDrawListener is the only way to build one, and it registers
 * the listener both as a pre-draw and an attach-state listener. The attach callbacks re-register
 * it on the view's current observer, because a view's ViewTreeObserver can change when it is
 * attached again.
 */
package com.dalsaLix.ui.ads

import android.view.View
import android.view.ViewTreeObserver

import com.dalsaLix.fork.utils.Callbacks

class ConditionalOneShotPreDrawListener private constructor(
    private val viewHolder: View,
    private val conditionCheckAction: Callbacks.ReturnableCallback<Boolean>,
    private val proceedWithDrawOnComplete: Callbacks.ReturnableCallback<Boolean>,
    private val onPreDrawAction: Callbacks.Callback
) :
    ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    /**
     * Once set, it stays set, so a later attach does not re-register and a late callback only
     * removes the listener.
     */
    private var isCompleted = false
    private var viewTreeObserverHolder = viewHolder.viewTreeObserver

    fun removeListener() {
        // The captured observer may be dead after reattachment; in that case the view's current
        // observer is used instead.
        if (viewTreeObserverHolder.isAlive)
            viewTreeObserverHolder.removeOnPreDrawListener(this)
        else
            viewHolder.viewTreeObserver.removeOnPreDrawListener(this)
        viewHolder.removeOnAttachStateChangeListener(this)
    }

    private fun removePreDrawListener() {
        if (viewTreeObserverHolder.isAlive)
            viewTreeObserverHolder.removeOnPreDrawListener(this)
        else
            viewHolder.viewTreeObserver.removeOnPreDrawListener(this)
    }

    companion object {
        fun addConditionPreDrawListener(
            view: View,
            conditionCheckAction: Callbacks.ReturnableCallback<Boolean>,
            proceedWithDrawOnComplete: Callbacks.ReturnableCallback<Boolean> =
                Callbacks.ReturnableCallback { true },
            onPreDrawAction: Callbacks.Callback
        ): ConditionalOneShotPreDrawListener {
            val result = ConditionalOneShotPreDrawListener(
                view,
                conditionCheckAction,
                proceedWithDrawOnComplete,
                onPreDrawAction
            )
            view.viewTreeObserver.addOnPreDrawListener(result)
            view.addOnAttachStateChangeListener(result)
            return result
        }
    }

    override fun onPreDraw(): Boolean {
        if (isCompleted) {
            removePreDrawListener()
            return true
        }
        // A false condition lets this frame draw and checks again on the next frame; on success,
        // the result of proceedWithDrawOnComplete decides this frame, and it is true by default.
        return if (conditionCheckAction.invoke()) {
            isCompleted = true
            removeListener()
            onPreDrawAction.invoke()
            proceedWithDrawOnComplete.invoke()
        } else true
    }

    override fun onViewAttachedToWindow(v: View) {
        viewTreeObserverHolder = v.viewTreeObserver
        if (!isCompleted) {
            viewTreeObserverHolder.apply {
                // Removing first avoids a duplicate registration.
                removeOnPreDrawListener(this@ConditionalOneShotPreDrawListener)
                addOnPreDrawListener(this@ConditionalOneShotPreDrawListener)
            }
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Only the pre-draw part is dropped; the attach listener stays so the next attach can
        // register again.
        removePreDrawListener()
    }
}
