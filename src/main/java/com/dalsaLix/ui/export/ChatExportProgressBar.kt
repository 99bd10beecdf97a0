/*
 * Draws a progress bar as a faint rounded track with a solid rounded fill on top, both in the
 * switch-track theme color. setProgress stores a clamped target and invalidates. onDraw passes
 * that target to an AnimatedFloat, which eases the drawn fill toward it over 350 ms.
 */
package com.dalsaLix.ui.export

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.AnimatedFloat
import org.telegram.ui.Components.CubicBezierInterpolator

class ChatExportProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    private var progress = 0f

    private val inPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Theme.getColor(Theme.key_switchTrackChecked)
    }

    private val outPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Theme.multAlpha(Theme.getColor(Theme.key_switchTrackChecked), 0.2f)
    }

    private val progressT = AnimatedFloat(this, 350L, CubicBezierInterpolator.EASE_OUT)

    fun setProgress(progress: Float) {
        // Values outside 0..1 are clamped, so 1.5 draws a full bar and -0.2 an empty one.
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = AndroidUtilities.dp(3).toFloat()
        val rectTmp = AndroidUtilities.rectTmp

        rectTmp.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        canvas.drawRoundRect(rectTmp, radius, radius, outPaint)

        // Example: a width of 200px and an eased value of 0.25 give a fill 50px wide.
        val fillWidth = measuredWidth * progressT.set(progress)
        rectTmp.set(0f, 0f, fillWidth, measuredHeight.toFloat())
        canvas.drawRoundRect(rectTmp, radius, radius, inPaint)
    }
}
