/*
 * Shows a loading placeholder by drawing a shared FlickerLoadingView into this view's own canvas.
 * On each draw, the shared view receives this view's type, measured size and negated x position,
 * and is then drawn here. Invalidating on every draw keeps requesting new frames, so the shimmer
 * keeps moving. When no gradient view is set, only the invalidation happens.
 */
package com.dalsaLix.ui.common

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import org.telegram.ui.Components.FlickerLoadingView

class FlickerLoadingContainerView(
    context: Context,
    attr: AttributeSet?,
) : View(context, attr) {

    private var viewType = 1
    private var globalGradientView: FlickerLoadingView? = null

    fun setViewType(type: Int) {
        viewType = type
    }

    fun setGlobalGradientView(view: FlickerLoadingView?) {
        globalGradientView = view
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        globalGradientView?.apply {
            setViewType(this@FlickerLoadingContainerView.viewType)
            setParentSize(
                this@FlickerLoadingContainerView.measuredWidth,
                this@FlickerLoadingContainerView.measuredHeight,
                -this@FlickerLoadingContainerView.x,
            )
            updateColors()
            updateGradient()
            draw(canvas)
        }
        invalidate()
        super.dispatchDraw(canvas)
    }
}
