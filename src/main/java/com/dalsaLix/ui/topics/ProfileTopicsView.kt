/*
 * A fixed-height row shows either a select-topic label or a horizontal list of the topics that
 * contain one dialog, with an action icon on the right. Calling setSettings drives every visible
 * change. It stores the settings, recomputes the shared topics list that the adapter reads,
 * switches visibility and icon clickability, refreshes the list, and then animates the transition.
 * After the first setSettings call, tapping the icon removes the dialog from all topics and hands
 * the resulting settings to onSaveAction.
 */
package com.dalsaLix.ui.topics

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.model.settings.topics.TopicSettings
import com.dalsaLix.fork.model.settings.topics.TopicsSettings
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.setImageColor
import com.dalsaLix.utils.extentions.common.setPaddings
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RecyclerListView

class ProfileTopicsView(
    context: Context,
    private val dialogId: Long,
    private val onSaveAction: Callbacks.Callback1<TopicsSettings>,
) : FrameLayout(context) {

    companion object {
        private const val ANIMATOR_DURATION = 200L
        /**
         * The icon rotates to this angle while the dialog belongs to at least one topic, and back
         * to 0 when it belongs to none.
         */
        private const val DELETE_IMAGE_ROTATION_DEGREES = 135f
        private const val LIST_START_PADDING = 14
        /**
         * Serves both as the row height in dp and as the distance in dp that the label and list
         * slide during the animation.
         */
        private const val VIEW_HEIGHT = 48
    }

    private val selectTopicTextView by unsafeLazy { initSelectTopicTextView() }
    private val listView by unsafeLazy { initListView() }
    private val deleteImageView by unsafeLazy { initDeleteImageView() }

    /**
     * Must be initialized before the init block runs, because initListView reads listAdapter when
     * listView is first touched there; Kotlin runs initializers in declaration order.
     */
    private val listAdapter = ListAdapter()
    private var settings: TopicsSettings? = null
    private var topics = emptyList<TopicSettings>()

    /**
     * Stays null until the first setSettings call, and the icon click handler uses that null as
     * its gate.
     */
    private var animator: AnimatorSet? = null

    init {
        listView.setPaddings(dpToPx(LIST_START_PADDING))

        // The 72dp end margin keeps the list clear of the 48dp icon and its 12dp margin (48 + 12 =
        // 60), leaving a 12dp gap.
        addView(listView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT or Gravity.CENTER_VERTICAL, 0, 0, 72, 0))
        addView(selectTopicTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT or Gravity.CENTER_VERTICAL, 19, 0, 0, 0))
        addView(deleteImageView, LayoutHelper.createFrame(48, 48, Gravity.RIGHT or Gravity.CENTER_VERTICAL, 0, 0, 12, 0))

        setupListeners()
        updateColors()
    }

    fun setSettings(settings: TopicsSettings) {
        this.settings = settings
        // Replaces the list the adapter reads; every bind and the item count depend on this field.
        topics = settings.getTopicsWithDialog(dialogId)

        when {
            topics.isNotEmpty() -> {
                listView.visible()
                selectTopicTextView.gone()
                deleteImageView.apply {
                    isClickable = true
                    // The selector background is only set while the icon is clickable, so the
                    // press highlight appears only when a tap has an effect.
                    background = Theme.createSelectorDrawable(toThemedColor(Theme.key_stickers_menuSelector))
                }
            }
            else -> {
                listView.gone()
                selectTopicTextView.visible()
                deleteImageView.apply {
                    isClickable = false
                    background = null
                }
            }
        }

        // A full refresh is used because the whole topics list may have been replaced.
        listAdapter.notifyDataSetChanged()
        animateUI()
    }

    fun updateColors() {
        selectTopicTextView.setTextColor(toThemedColor(Theme.key_windowBackgroundWhiteBlackText))
        listAdapter.notifyDataSetChanged()
    }

    fun setIconColor(color: Int) {
        deleteImageView.setImageColor(color)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Keeps the parent's width but forces the height to 48dp, whatever height spec the parent
        // passes.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dpToPx(VIEW_HEIGHT), MeasureSpec.EXACTLY),
        )
    }

    private fun initSelectTopicTextView() = TextView(context).apply {
        text = forkString(R.string.topics_select)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
    }

    private fun initListView() = RecyclerListView(context).apply {
        // With clipping off, items can scroll into the 14dp padding instead of being cut off at
        // its edge.
        clipToPadding = false
        clipChildren = false

        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = listAdapter
    }

    private fun initDeleteImageView() = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageResource(R.drawable.msg_add)
    }

    private fun setupListeners() {
        deleteImageView.setOnClickListener {
            // Clicks do nothing until settings have been applied once
            if (animator == null) return@setOnClickListener

            // Nothing is saved if settings is still null or the removal yields null. The view
            // itself only changes when setSettings is called again with new settings.
            settings?.removeDialogsFromAllTopics(dialogId)?.let {
                onSaveAction.invoke(it)
            }
        }
    }

    private fun animateUI() {
        // With topics present, the label slides to -48dp and fades to 0 while the list slides from
        // its current offset to 0 and fades to 1. With no topics, the reverse happens. Visibility
        // has already been switched before this runs, so the view that is now hidden does not
        // animate visibly.
        animator = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(selectTopicTextView, View.TRANSLATION_X, dpToPx(if (topics.isNotEmpty()) -VIEW_HEIGHT.toFloat() else 0f).toFloat()),
                ObjectAnimator.ofFloat(selectTopicTextView, View.ALPHA, if (topics.isNotEmpty()) 0f else 1f),

                ObjectAnimator.ofFloat(listView, View.TRANSLATION_X, dpToPx(if (topics.isNotEmpty()) 0f else -VIEW_HEIGHT.toFloat()).toFloat()),
                ObjectAnimator.ofFloat(listView, View.ALPHA, if (topics.isEmpty()) 0f else 1f),
                ObjectAnimator.ofFloat(deleteImageView, View.ROTATION, if (topics.isNotEmpty()) DELETE_IMAGE_ROTATION_DEGREES else 0f),
            )

            duration = ANIMATOR_DURATION
            interpolator = CubicBezierInterpolator.EASE_OUT
        }

        animator?.start()
    }

    private inner class ListAdapter : RecyclerListView.SelectionAdapter() {

        override fun getItemCount() = topics.size
        /**
         * Returning false means RecyclerListView treats no row as selectable, so rows give no
         * click feedback.
         */
        override fun isEnabled(holder: RecyclerView.ViewHolder) = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RecyclerListView.Holder(
                TopicView(context).apply {
                    layoutParams = LayoutHelper.createRecycler(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT)
                }
            )

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TopicView).run {
                // Reads the topic by adapterPosition rather than the bound position parameter.
                setTopic(topics[holder.adapterPosition], true)
                // Each topic chip gets a 4dp rounded background in the themed white background
                // color.
                background = Theme.createRoundRectDrawable(
                    dpToPx(4),
                    toThemedColor(Theme.key_windowBackgroundWhite)
                )
            }
        }
    }
}
