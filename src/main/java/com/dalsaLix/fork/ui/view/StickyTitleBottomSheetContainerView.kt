/*
 * Hosts a bottom sheet's title, a one-line shadow under it and a RecyclerListView, and paints the
 * sheet background behind them itself. onMeasure caps the container's height at the space
 * available and gives the list a top padding so short content starts lower on screen. The scroll
 * listener and onLayout both call updateLayout, which reads where the first item sits and passes
 * that as scrollOffsetY to setScrollOffsetY, moving the title and shadow with it. onDraw uses the
 * same scrollOffsetY to place the background, drag handle and status-bar strip, and
 * onInterceptTouchEvent dismisses the sheet on presses above it.
 */
package com.dalsaLix.fork.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.setPaddings
import com.dalsaLix.utils.extentions.common.singleLine
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.delegate.unsafeLazy

import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RecyclerListView

/**
 * listHeight is added to the content height without dpToPx, while listBottomMargin and
 * titleContainerHeight are converted with dpToPx, so listHeight is taken as pixels and the margins
 * as dp.
 */
class StickyTitleBottomSheetContainerView(
    context: Context,
    val title: String,
    val bottomSheet: BottomSheet,
    val listHeight: Int,
    val listBottomMargin: Int,
    val listHorizontalMargin: Int,
    val titleHorizontalPadding: Int,
    val adapter: RecyclerListView.SelectionAdapter,
) : FrameLayout(context) {
    /**
     * The lazy views are first read in init, where title, bottomSheet and the margins are already
     * assigned as constructor properties.
     */
    private val titleTextView: TextView by unsafeLazy {
        initTitleTextView()
    }
    private val titleShadowView: View by unsafeLazy {
        initTitleShadowView()
    }
    private val listView: RecyclerListView by unsafeLazy {
        initListView()
    }

    /**
     * Width taken from the last width spec in onMeasure.
     */
    var fullWidth = 0
        private set

    private val rect = RectF()
    /**
     * Starts at 0, so the first layout with a real width always notifies the adapter.
     */
    private var lastNotifyWidth = 0
    /**
     * Top of adapter item 0 inside the list while it is on screen, else 0; every title move and
     * background position derives from it.
     */
    private var scrollOffsetY = 0
    /**
     * Raised only while onMeasure changes the list padding, so the requestLayout that change
     * triggers is dropped here and in the list subclass.
     */
    private var shouldIgnoreLayout = false
    /**
     * True when the content is at least as tall as the space given, which is the only case where
     * onDraw pulls the background under the status bar.
     */
    private var isInStickyMode = false
    private var titleShadowAnimation: AnimatorSet? = null
    private var isTitleShadowVisible = false
    /**
     * In dp; it is both the title's frame height and the top margin of the shadow and the list.
     */
    private val titleContainerHeight = 48

    init {
        val shadowHeight = AndroidUtilities.getShadowHeight()
        setWillNotDraw(false)
        addView(
            titleTextView,
            LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                (titleContainerHeight + shadowHeight).toFloat(),
                Gravity.TOP,
                titleHorizontalPadding.toFloat(),
                0f,
                titleHorizontalPadding.toFloat(),
                0f
            )
        )
        addView(
            titleShadowView,
            LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                shadowHeight.toFloat(),
                Gravity.TOP,
                0f,
                titleContainerHeight.toFloat(),
                0f,
                0f
            )
        )
        // Added last, so the list draws over the title and shadow; its top margin keeps its first
        // item directly below the title.
        addView(
            listView,
            LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT.toFloat(),
                Gravity.TOP,
                listHorizontalMargin.toFloat(),
                titleContainerHeight.toFloat(),
                listHorizontalMargin.toFloat(),
                listBottomMargin.toFloat()
            )
        )
        // Every scroll step recomputes the offset so the title follows the first item.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateLayout()
            }
        })
    }

    /**
     * Empty list: the offset is the list's top padding. Item 0 visible with top >= 0: the offset
     * is that top and the shadow fades out. Otherwise the offset is 0, the title sits at the top
     * and the shadow fades in. Example: item 0 at top 300 gives offset 300; after scrolling it to
     * -10 the holder lookup is skipped and the offset drops to 0.
     */
    private fun updateLayout() {
        if (listView.childCount == 0) {
            setScrollOffsetY(listView.paddingTop)
            return
        }

        var newOffset = 0
        val childAt = listView.getChildAt(0)
        val top = childAt.top
        val viewHolder =
            if (top >= 0) listView.findContainingViewHolder(childAt) else null

        if (viewHolder != null && viewHolder.adapterPosition == 0) {
            setTitleShadowVisible(false)
            newOffset = top
        } else {
            setTitleShadowVisible(true)
        }

        if (scrollOffsetY != newOffset) {
            setScrollOffsetY(newOffset)
        }
    }

    /**
     * The list is private, so callers set up its adapter, layout manager and listeners only
     * through this block, passed to runOnUI.
     */
    fun setupListView(block: RecyclerListView.() -> Unit) = runOnUI {
        block(listView)
    }

    /**
     * A down press above the title's current position dismisses the sheet and consumes the
     * gesture; at offset 0 this never fires.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && scrollOffsetY != 0 && event.y < scrollOffsetY) {
            bottomSheet.dismiss()
            return true
        }
        return super.onInterceptTouchEvent(event)
    }

    /**
     * Once the sheet is dismissed, no touch is handled here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !bottomSheet.isDismissed && super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        shouldIgnoreLayout = false
        fullWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Container top padding is the status bar height; contentSize adds it again to reserve
        // that space.
        setPaddings(top = AndroidUtilities.statusBarHeight)

        val topPadding: Int
        val maxSize = MeasureSpec.getSize(heightMeasureSpec)
        val contentSize = AndroidUtilities.statusBarHeight +
                bottomSheet.backgroundPaddingTop +
                titleContainerHeight.dpToPx() +
                listHeight +
                listBottomMargin.dpToPx()

        // Content below 3.2/5 of the height gets no extra padding. Otherwise the padding is 2/5 of
        // the height, less the unused space. Example: maxSize 2000, contentSize 1500 gives 800 -
        // 500 = 300; contentSize 1000 stays under 1280 and gets 0.
        val padding = if (contentSize < maxSize / 5.0f * 3.2) 0 else {
            topPadding = maxSize / 5 * 2
            if (topPadding != 0 && contentSize < maxSize) {
                topPadding - (maxSize - contentSize)
            } else {
                topPadding
            }
        }

        // No extra padding still leaves room for the sheet's own top background padding.
        val finalTopPadding = if (padding == 0) bottomSheet.backgroundPaddingTop else padding

        // The flag wraps only the padding change, so that request is dropped while the real layout
        // pass goes on.
        if (listView.paddingTop != finalTopPadding) {
            shouldIgnoreLayout = true
            listView.setPaddings(top = finalTopPadding)
            shouldIgnoreLayout = false
        }

        isInStickyMode = contentSize >= maxSize

        // Height is exact: the content height, capped at the available size.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                Math.min(contentSize, maxSize),
                MeasureSpec.EXACTLY
            )
        )
    }

    /**
     * A width change rebinds all items, since their layout may depend on width. updateLayout runs
     * after super so it reads the children's new tops.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left

        if (lastNotifyWidth != width) {
            lastNotifyWidth = width
            adapter.notifyDataSetChanged()
        }

        super.onLayout(changed, left, top, right, bottom)
        updateLayout()
    }

    override fun requestLayout() {
        if (shouldIgnoreLayout) return
        super.requestLayout()
    }

    /**
     * Background top is 13dp above the title offset and the handle 6dp below it, both shifted by
     * the sheet padding and the status bar; bottom reaches 15dp past the view.
     */
    override fun onDraw(canvas: Canvas) {
        var y = scrollOffsetY - bottomSheet.backgroundPaddingTop + 6.dpToPx()
        var h: Int
        var top = scrollOffsetY - bottomSheet.backgroundPaddingTop - 13.dpToPx()
        var bottom = measuredHeight + 15.dpToPx() + bottomSheet.backgroundPaddingTop

        top += AndroidUtilities.statusBarHeight
        y += AndroidUtilities.statusBarHeight

        val currentPanTranslationY: Int
        val radProgress: Float

        if (isInStickyMode) {
            // In sticky mode, when the background comes within twice the status bar height of the
            // top, it is pulled up by up to one status bar height. Example: status bar 60, top
            // plus padding 110: shift 10, radProgress 1 - 20/60 ≈ 0.67; at 90 the shift is 30 and
            // radProgress is 0.
            if (top + bottomSheet.backgroundPaddingTop < AndroidUtilities.statusBarHeight * 2) {
                currentPanTranslationY = Math.min(
                    AndroidUtilities.statusBarHeight,
                    AndroidUtilities.statusBarHeight * 2 - top - bottomSheet.backgroundPaddingTop
                )
                top -= currentPanTranslationY
                bottom += currentPanTranslationY
                radProgress =
                    1.0f - Math.min(1.0f, currentPanTranslationY * 2 / AndroidUtilities.statusBarHeight.toFloat())
            } else {
                currentPanTranslationY = 0
                radProgress = 1.0f
            }

            // After the shift, whatever part of the status bar the background still covers becomes
            // the height h of the strip drawn at the end.
            h = if (top + bottomSheet.backgroundPaddingTop < AndroidUtilities.statusBarHeight) {
                Math.min(
                    AndroidUtilities.statusBarHeight,
                    AndroidUtilities.statusBarHeight - top - bottomSheet.backgroundPaddingTop
                )
            } else {
                0
            }
        } else {
            currentPanTranslationY = 0
            h = 0
            radProgress = 1.0f
        }

        bottomSheet.shadowDrawable.setBounds(0, top, measuredWidth, bottom)
        bottomSheet.shadowDrawable.draw(canvas)

        // While pulled up, a 24dp rounded rect in the dialog background color is drawn over the
        // top edge, with corner radius 12dp scaled by radProgress, so the corners flatten as the
        // sheet nears the top.
        if (radProgress != 1.0f) {
            Theme.dialogs_onlineCirclePaint.color = bottomSheet.getThemedColor(Theme.key_dialogBackground)
            rect.set(
                bottomSheet.backgroundPaddingLeft.toFloat(),
                (bottomSheet.backgroundPaddingTop + top).toFloat(),
                (measuredWidth - bottomSheet.backgroundPaddingLeft).toFloat(),
                (bottomSheet.backgroundPaddingTop + top + 24.dpToPx()).toFloat()
            )
            canvas.drawRoundRect(
                rect,
                12.dpToPx() * radProgress,
                12.dpToPx() * radProgress,
                Theme.dialogs_onlineCirclePaint
            )
        }

        // Drag handle: 36dp by 4dp, centered, 2dp corners, placed at y.
        val w = 36.dpToPx()
        rect.set(
            (measuredWidth - w) / 2.0f,
            y.toFloat(),
            (measuredWidth + w) / 2.0f,
            (y + 4.dpToPx()).toFloat()
        )
        Theme.dialogs_onlineCirclePaint.color = bottomSheet.getThemedColor(Theme.key_sheet_scrollUp)
        canvas.drawRoundRect(
            rect,
            2.dpToPx().toFloat(),
            2.dpToPx().toFloat(),
            Theme.dialogs_onlineCirclePaint
        )

        // The status-bar strip is the dialog background with each channel scaled to 80% and fully
        // opaque, e.g. (200,100,50) becomes (160,80,40).
        if (h > 0) {
            var color1 = bottomSheet.getThemedColor(Theme.key_dialogBackground)
            val alpha = 0xff
            val red = (Color.red(color1) * 0.8f).toInt()
            val green = (Color.green(color1) * 0.8f).toInt()
            val blue = (Color.blue(color1) * 0.8f).toInt()

            color1 = Color.argb(alpha, red, green, blue)
            Theme.dialogs_onlineCirclePaint.color = color1
            canvas.drawRect(
                (bottomSheet.backgroundPaddingLeft).toFloat(),
                (AndroidUtilities.statusBarHeight - h).toFloat(),
                (measuredWidth - bottomSheet.backgroundPaddingLeft).toFloat(),
                (AndroidUtilities.statusBarHeight).toFloat(),
                Theme.dialogs_onlineCirclePaint
            )
        }
    }

    private fun initTitleTextView() = TextView(context).apply {
        singleLine()
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
        text = title
        setTextColor(bottomSheet.getThemedColor(Theme.key_dialogTextBlack))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        setLinkTextColor(bottomSheet.getThemedColor(Theme.key_dialogTextLink))
    }

    /**
     * Starts gone; setTitleShadowVisible makes it visible before the first fade-in.
     */
    private fun initTitleShadowView() = View(context).apply {
        gone()
        setBackgroundColor(bottomSheet.getThemedColor(Theme.key_dialogShadowLine))
    }

    /**
     * Uses the same flag as the container so the padding change in onMeasure does not re-request
     * layout from inside the list.
     */
    private fun initListView() = object : RecyclerListView(context) {
        override fun requestLayout() {
            if (shouldIgnoreLayout) return
            super.requestLayout()
        }
    }

    /**
     * Title and shadow are translated rather than laid out again, and bottomSheet.containerView is
     * invalidated so drawing that depends on the new offset is redone.
     */
    private fun setScrollOffsetY(offset: Int) {
        scrollOffsetY = offset
        listView.setTopGlowOffset(scrollOffsetY)
        titleTextView.translationY = scrollOffsetY.toFloat()
        titleShadowView.translationY = scrollOffsetY.toFloat()
        bottomSheet.containerView.invalidate()
    }

    /**
     * Repeated calls with the same value return early, so per-scroll calls start no new animation.
     * The shadow is made visible before a fade-in starts.
     */
    private fun setTitleShadowVisible(isVisible: Boolean) {
        if (isTitleShadowVisible == isVisible) return
        isTitleShadowVisible = isVisible

        if (isVisible) {
            titleShadowView.visible()
        }

        // Cancelling the running fade fires its onAnimationCancel before its onAnimationEnd, so
        // the field is already null and the old fade-out cannot hide the shadow again.
        titleShadowAnimation?.cancel()
        titleShadowAnimation = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(
                    titleShadowView,
                    View.ALPHA,
                    if (isVisible) 1f else 0f
                )
            )
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    titleShadowAnimation?.let {
                        // Only the current animation may hide the shadow or clear the field; a
                        // fade-out ends invisible, not gone, so the view keeps its layout.
                        if (titleShadowAnimation == animation) {
                            if (!isVisible) {
                                titleShadowView.invisible()
                            }

                            titleShadowAnimation = null
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    titleShadowAnimation?.let {
                        if (titleShadowAnimation == animation) {
                            titleShadowAnimation = null
                        }
                    }
                }
            })
            duration = 150
            start()
        }
    }
}
