package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

/**
 * A streak of days: one dot per day, the days reached filled, joined by a line.
 */
class DailyProgressView(context: Context) : View(context) {

    private var currentDay = 0
    private var totalDays = 0

    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setData(currentDay: Int, totalDays: Int) {
        this.currentDay = currentDay
        this.totalDays = totalDays
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), AndroidUtilities.dp(48f))
    }

    override fun onDraw(canvas: Canvas) {
        if (totalDays <= 0) return
        donePaint.color = Theme.getColor(Theme.key_featuredStickers_addButton)
        restPaint.color = Theme.getColor(Theme.key_windowBackgroundGray)
        restPaint.strokeWidth = AndroidUtilities.dp(2f).toFloat()
        donePaint.strokeWidth = restPaint.strokeWidth
        val radius = AndroidUtilities.dp(8f).toFloat()
        val padding = AndroidUtilities.dp(24f).toFloat()
        val cy = height / 2f
        val step = if (totalDays > 1) (width - 2 * padding) / (totalDays - 1) else 0f
        for (day in 1 until totalDays) {
            val x1 = padding + step * (day - 1)
            canvas.drawLine(x1, cy, x1 + step, cy, if (day < currentDay) donePaint else restPaint)
        }
        for (day in 1..totalDays) {
            val x = if (totalDays > 1) padding + step * (day - 1) else width / 2f
            canvas.drawCircle(x, cy, radius, if (day <= currentDay) donePaint else restPaint)
        }
    }
}
