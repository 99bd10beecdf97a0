package com.dalsaLix.ui.ai.chat

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Components.RecyclerListView

/**
 * The AI chat sheet's message list: each message cell is handed to [preDrawAction] just before it
 * is drawn.
 */
class AiChatRecyclerView(
    context: Context,
    layoutManager: LinearLayoutManager,
    parentThemeDelegate: Theme.ResourcesProvider?,
    private val preDrawAction: (View) -> Unit,
) : RecyclerListView(context, parentThemeDelegate) {

    init {
        this.layoutManager = layoutManager
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        if (child is ChatMessageCell) preDrawAction(child)
        return super.drawChild(canvas, child, drawingTime)
    }
}
