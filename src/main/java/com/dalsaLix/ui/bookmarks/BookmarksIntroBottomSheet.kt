/*
 * Shows an introductory bottom sheet for bookmarks, with a header, three feature cells, an info
 * note and a footer that holds an optional archive checkbox and an action button. User input goes
 * to the Moxy presenter, which is resolved from Koin with isCreation. The presenter answers
 * through updateCheckbox, updateButtonState and onCompleted. RootView measures the content and the
 * footer to choose a top padding for the scroll view, so a short sheet sits lower on screen. Each
 * scroll or layout then recomputes scrollOffsetY, which moves the top shadow, redraws the rounded
 * background and sets where a tap outside dismisses the sheet. The ignoreLayout flag is shared by
 * RootView and the scroll view, and it stops the padding changes made during measuring from
 * requesting another layout.
 */
package com.dalsaLix.ui.bookmarks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.ui.base.mvp.MvpBottomSheet
import com.dalsaLix.ui.common.FeatureCell
import com.dalsaLix.ui.custom.ActionButton
import com.dalsaLix.ui.custom.BigActionButton
import com.dalsaLix.ui.custom.IconSectionView
import com.dalsaLix.utils.extentions.common.addButtonSpan
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setBoundedCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.common.setImageColor
import com.dalsaLix.utils.extentions.common.setMargins
import com.dalsaLix.utils.extentions.common.setVerticalPadding
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.common.withAlpha
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import com.dalsaLix.utils.hints.HintsHelper

import kotlin.math.min

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.AnimatedFloat
import org.telegram.ui.Components.ButtonSpan
import org.telegram.ui.Components.CheckBox2
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.GradientHeaderActivity

/**
 * isCreation decides whether the archive row is added to the footer, and it is also passed to the
 * presenter. onCompletedAction runs only after the presenter reports completion, never after a
 * plain dismissal.
 */
class BookmarksIntroBottomSheet(
    context: Context,
    private val isCreation: Boolean,
    private val onCompletedAction: Callbacks.Callback?,
) : MvpBottomSheet(context, true), BookmarksIntroView {

    companion object {
        @JvmStatic
        fun newInstance(context: Context, isCreation: Boolean, callback: Callbacks.Callback?): BookmarksIntroBottomSheet {
            return BookmarksIntroBottomSheet(context, isCreation, callback)
        }
    }

    /**
     * The presenter is resolved from Koin with isCreation as its parameter, and moxyPresenter owns
     * its lifetime.
     */
    private val presenter by moxyPresenter {
        inject<BookmarksIntroPresenter> { parametersOf(isCreation) }.value
    }

    /**
     * While this is true, requestLayout calls on both RootView and the scroll view are dropped.
     * onMeasure sets it around padding changes so that measuring does not schedule another layout
     * pass.
     */
    private var ignoreLayout = false
    /**
     * Holds the on-screen distance from the top of the container to the top of the content, and it
     * is never negative. onDraw reads it to place the background, and onInterceptTouchEvent reads
     * it to find taps above the sheet.
     */
    private var scrollOffsetY = 0

    /**
     * Views are built on first access. The init block touches scrollView, footerLayout and
     * topShadow, and their init functions pull in the rest of the tree. archiveLayout and its
     * children are still built when isCreation is false, because setupListeners and updateColors
     * read them, but they are not added to the footer.
     */
    private val topShadow: View by unsafeLazy {
        initShadow()
    }
    private val scrollView: NestedScrollView by unsafeLazy {
        initScrollView()
    }
    private val contentLayout: LinearLayout by unsafeLazy {
        initContentLayout()
    }
    private val closeButton: AppCompatImageView by unsafeLazy {
        initCloseButton()
    }
    private val headerView: GradientHeaderActivity.BackgroundView by unsafeLazy {
        initHeaderView()
    }
    private val descriptionLayout: LinearLayout by unsafeLazy {
        initDescriptionLayout()
    }
    private val featureCells: List<FeatureCell> by unsafeLazy {
        initFeatureCells()
    }
    private val infoView: IconSectionView by unsafeLazy {
        initInfoView()
    }
    private val footerLayout: LinearLayout by unsafeLazy {
        initFooterLayout()
    }
    private val divider: View by unsafeLazy {
        View(context)
    }
    private val archiveLayout: LinearLayout by unsafeLazy {
        initArchiveLayout()
    }
    private val archiveCheckBox: CheckBox2 by unsafeLazy {
        initArchiveCheckBox()
    }
    private val archiveTextView: ButtonSpan.TextViewButtons by unsafeLazy {
        initArchiveText()
    }
    private val actionButton: BigActionButton by unsafeLazy {
        initActionButton()
    }
    /**
     * Built on the first hint request, which happens after init has assigned containerView.
     */
    private val hintsHelper: HintsHelper by unsafeLazy {
        HintsHelper(12, containerView)
    }

    /**
     * Holds the shadow fade that is currently running. It is cleared by the fade's own listener or
     * by dismiss.
     */
    private var shadowAnimation: AnimatorSet? = null
    /**
     * Stays true until onCompleted, so the presenter hears onManualDismiss for every dismissal
     * except the one that follows completion.
     */
    private var shouldTrackDissmiss = true

    init {
        // containerView is assigned before the listeners and colors are set up. Children are
        // stacked in this order: the scroll view at the bottom, the footer over it at the bottom
        // edge, and the shadow last so it draws above the scrolled content.
        containerView = RootView().apply {
            setWillNotDraw(false)
            addView(scrollView, LayoutHelper.createFrame(-1, -1))
            addView(footerLayout, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM))
            addView(topShadow, LayoutHelper.createFrame(-1, AndroidUtilities.getShadowHeight(), Gravity.TOP))
        }
        setupListeners()
        updateColors()
    }

    private fun setupListeners() {
        // Every scroll step recomputes the content offset and the shadow state.
        scrollView.setOnScrollChangeListener(View.OnScrollChangeListener { _, _, _, _, _ ->
            updateLayout()
        })

        closeButton.safeThrottledClick {
            dismiss()
        }

        actionButton.safeThrottledClick {
            presenter.onCreateClick()
        }

        // Asks the presenter to switch to the opposite of the current state. The checkbox only
        // changes when the presenter calls updateCheckbox back.
        archiveLayout.setOnClickListener {
            presenter.onArchiveCheckChange(!archiveCheckBox.isChecked)
        }

        // Gives the scroll view a bottom margin equal to the footer height so the last content is
        // not hidden under the footer. If the footer has no valid size yet, a one-shot layout
        // listener applies the margin after its first layout and then removes itself.
        if (footerLayout.isLaidOut && !footerLayout.isLayoutRequested) {
            scrollView.setMargins(bottom = footerLayout.measuredHeight)
            scrollView.requestLayout()
        } else {
            footerLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    scrollView.setMargins(bottom = v.measuredHeight)
                    scrollView.requestLayout()
                }
            })
        }
    }

    /**
     * Swipe dismissal is turned off, so closing always goes through dismiss().
     */
    override fun canDismissWithSwipe(): Boolean {
        return false
    }

    /**
     * Reports a manual dismissal only when onCompleted has not already cleared the flag. It stops
     * any running shadow fade before the base class closes the sheet.
     */
    override fun dismiss() {
        if (shouldTrackDissmiss) {
            presenter.onManualDismiss()
        }
        shadowAnimation?.cancel()
        shadowAnimation = null
        super.dismiss()
    }

    /**
     * On a theme change, updateColors is called to recolor every view.
     */
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> {
        val themeDescriptions: ArrayList<ThemeDescription> = ArrayList()
        themeDescriptions.add(ThemeDescription(contentLayout, 0, ::updateColors, 0))
        return themeDescriptions
    }

    /**
     * Called by the presenter, which owns the checked state.
     */
    override fun updateCheckbox(checked: Boolean, animated: Boolean) {
        archiveCheckBox.setChecked(checked, animated)
    }

    override fun updateButtonState(loading: Boolean) {
        // While loading, the button shows a spinner in place of its text.
        actionButton.updateLoadingState(if (loading) ActionButton.LoadingState.SPINNER else ActionButton.LoadingState.TEXT)
    }

    override fun onCompleted() {
        // The flag is cleared before dismiss so this closing is not reported as manual. The
        // completion callback then runs after the sheet is dismissed.
        shouldTrackDissmiss = false
        dismiss()
        onCompletedAction?.invoke()
    }

    private fun initScrollView(): NestedScrollView {
        return object : NestedScrollView(context) {
            /**
             * Respects ignoreLayout, so setting the padding in RootView.onMeasure does not request
             * a new layout.
             */
            override fun requestLayout() {
                if (!ignoreLayout) {
                    super.requestLayout()
                }
            }
        }.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            // With clipToPadding off, the content draws inside the top padding as it scrolls up,
            // not cut off at the padding edge.
            clipToPadding = false
            isEnabled = true
            addView(contentLayout, LayoutHelper.createFrame(-1, -2))
        }
    }

    private fun initContentLayout(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            // A 32dp close button aligned to the top end, above the header.
            addView(closeButton, LayoutHelper.createLinear(32, 32, Gravity.END or Gravity.TOP).apply {
                rightMargin = 16.dpToPx()
            })

            addView(headerView, LayoutHelper.createLinear(-1, -2))
            addView(descriptionLayout, LayoutHelper.createLinear(-1, -2))
        }
    }

    private fun initHeaderView(): GradientHeaderActivity.BackgroundView {
        return GradientHeaderActivity.BackgroundView(context).apply {
            setData(
                com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_title),
                com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_subtitle),
                R.raw.fork_utyan_topics,
                24
            )
        }
    }

    private fun initDescriptionLayout(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setVerticalPadding(20)

            // Each of the three feature cells fills the width of the description card.
            featureCells.forEach { cell ->
                addView(cell, LayoutHelper.createLinear(-1, -2))
            }

            addView(infoView, LayoutHelper.createLinear(-1, -2, 16, 0, 16, 0))
        }
    }

    private fun initFeatureCells(): List<FeatureCell> {
        return listOf(
            FeatureCell(context).apply {
                setData(
                    icon = R.drawable.msg2_folder,
                    title = com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_feature_topics_title),
                    description = com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_feature_topics_subtitle),
                )
            },
            FeatureCell(context).apply {
                setData(
                    icon = R.drawable.fork_ic_fire,
                    title = com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_feature_instant_title),
                    description = com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_feature_instant_subtitle),
                )
            },
            FeatureCell(context).apply {
                setData(
                    icon = R.drawable.msg_saved,
                    title = com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_feature_sync_title),
                    description = com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_feature_sync_subtitle),
                )
            }
        )
    }

    private fun initInfoView(): IconSectionView {
        return IconSectionView(context).apply {
            setupData(
                IconSectionView.Data(
                    iconResId = R.drawable.msg_info,
                    text = AndroidUtilities.replaceTags(com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_info)),
                    tintColorKey = Theme.key_featuredStickers_addButton,
                )
            )
        }
    }

    private fun initFooterLayout(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            // A full-width divider sits at the top of the footer, above the archive row and the
            // button.
            addView(divider, LayoutHelper.createLinear(-1f, 1.0f / 2))

            // The archive option is shown only when the sheet is opened in creation mode.
            if (isCreation) {
                addView(archiveLayout, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 16, 20, 16, 0))
            }

            addView(actionButton, LayoutHelper.createLinear(-1, -2, 16, 20, 16, 16))
        }
    }

    private fun initArchiveLayout(): LinearLayout {
        return LinearLayout(context).apply {
            addView(archiveCheckBox, LayoutHelper.createLinear(24, 24, Gravity.CENTER_VERTICAL))

            addView(archiveTextView, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL).apply {
                leftMargin = 9.dpToPx()
            })
        }
    }

    private fun initArchiveCheckBox(): CheckBox2 {
        return CheckBox2(context, 24, resourcesProvider).apply {
            // The checkbox is 24 px in its constructor and is placed in a 24x24 cell by
            // initArchiveLayout.
            setDrawBackgroundAsArc(10)
        }
    }

    private fun initArchiveText(): ButtonSpan.TextViewButtons {
        return ButtonSpan.TextViewButtons(context, resourcesProvider).apply {
            // Appends a "?" button span to the option text; tapping that span toggles the archive
            // hint through showArchiveHint.
            setText(
                com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_archive_option).addButtonSpan(
                    buttonText = "?",
                    onClickAction = ::showArchiveHint,
                    resources = resourcesProvider,
                )
            )
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text is 14dp.
            setTextSize(1, 14f)
        }
    }

    private fun initActionButton(): BigActionButton {
        return BigActionButton(context).apply {
            setText(com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_action))
        }
    }

    private fun initCloseButton(): AppCompatImageView {
        return AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.fork_ic_bottom_sheet_close)
        }
    }

    private fun initShadow(): View {
        return View(context).apply {
            // A vertical gradient from black at 10% alpha to fully transparent. It starts gone,
            // and runShadowAnimation makes it visible the first time it is shown.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                    Color.BLACK.withAlpha(0.1f), 0
                )
            )
            gone()
        }
    }

    /**
     * Takes every color from theme keys. It runs once in init and again on each theme change
     * through getThemeDescriptions.
     */
    private fun updateColors() {
        setBackgroundColor(Theme.key_dialogBackgroundGray.toThemedColor())
        contentLayout.setBackgroundColor(Theme.key_dialogBackgroundGray.toThemedColor())

        closeButton.setImageColor(Theme.key_windowBackgroundWhiteGrayIcon.toThemedColor())
        closeButton.setBoundedCircleRippleBackground()

        headerView.setBackgroundColor(Theme.key_dialogBackgroundGray.toThemedColor())
        headerView.updateColors()

        // The description card gets 10dp rounded corners on the dialog background color, so it
        // stands out against the gray sheet.
        descriptionLayout.background = Theme.createRoundRectDrawable(
            10.dpToPx(), 0, Theme.key_dialogBackground.toThemedColor()
        )

        featureCells.forEach {
            it.updateColors()
        }

        infoView.updateColors()
        footerLayout.setBackgroundColor(Theme.key_dialogBackground.toThemedColor())
        divider.setBackgroundColor(Theme.key_divider.toThemedColor())
        archiveCheckBox.setColor(
            Theme.key_dialogRoundCheckBox,
            Theme.key_checkboxDisabled,
            Theme.key_dialogRoundCheckBoxCheck
        )
        archiveTextView.setTextColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
        actionButton.applyColors()
    }

    /**
     * Computes where the content starts on screen. For example, with a top padding of 400 and
     * scrollY 150 the offset is 250 and the shadow hides. With scrollY 450 the offset would be
     * -50, so it is pinned to 0 and the shadow shows.
     */
    private fun updateLayout() {
        if (scrollView.childCount == 0) {
            setScrollOffsetY(scrollView.paddingTop)
            return
        }

        var newOffset = contentLayout.top - scrollView.scrollY
        if (newOffset >= 0) {
            runShadowAnimation(false)
        } else {
            // Content scrolled under the top edge: pin it and show the shadow
            runShadowAnimation(true)
            newOffset = 0
        }

        if (scrollOffsetY != newOffset) {
            setScrollOffsetY(newOffset)
        }
    }

    private fun setScrollOffsetY(offset: Int) {
        // The shadow moves to the content's top edge, and the container is invalidated so onDraw
        // repaints the background at the new offset.
        scrollOffsetY = offset
        topShadow.translationY = offset.toFloat()
        containerView.invalidate()
    }

    private fun runShadowAnimation(show: Boolean) {
        // topShadow.tag records the target state: null means shown and 1 means hidden. A request
        // that matches the current target is ignored, so repeated scroll events do not restart the
        // fade.
        if ((show && topShadow.tag != null) || (!show && topShadow.tag == null)) {
            topShadow.tag = if (show) null else 1
            if (show) {
                topShadow.visible()
            }
            shadowAnimation?.cancel()
            shadowAnimation = AnimatorSet().apply {
                duration = 150
                playTogether(
                    ObjectAnimator.ofFloat(topShadow, View.ALPHA, if (show) 1f else 0f)
                )

                // Android fires onAnimationCancel and then onAnimationEnd on cancel. The cancel
                // handler clears the field first, so a cancelled fade-out fails the identity check
                // on end and does not hide a shadow that a newer fade is showing.
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (shadowAnimation != null && shadowAnimation == animation) {
                            if (!show) {
                                topShadow.invisible()
                            }
                            shadowAnimation = null
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        if (shadowAnimation != null && shadowAnimation == animation) {
                            shadowAnimation = null
                        }
                    }
                })
                start()
            }
        }
    }

    /**
     * A second tap on "?" while the hint is visible closes it. Without a text layout, a Spanned
     * text or a ButtonSpan, no hint is shown.
     */
    private fun showArchiveHint() {
        if (hintsHelper.isShowingHint) {
            hintsHelper.hideHint()
            return
        }

        val layout = archiveTextView.layout ?: return
        val spanned = layout.text as? Spanned ?: return
        val buttonSpan = spanned.getSpans(0, spanned.length, ButtonSpan::class.java)
            .lastOrNull() ?: return

        val spanStart = spanned.getSpanStart(buttonSpan)
        if (spanStart < 0) return
        val primaryHorizontal = layout.getPrimaryHorizontal(spanStart)
        // This is the x of the middle of the last button span. For example, a span starting at
        // 180px with no left padding and a size of 24 gives 192. On a 240px wide view, joint then
        // becomes 0.8.
        val xOffset = primaryHorizontal + archiveTextView.paddingLeft + buttonSpan.size / 2f

        hintsHelper.showHint(
            anchorView = archiveTextView,
            text = com.dalsaLix.fork.extensions.forkString(R.string.bookmarks_creation_archive_hint),
            // above the text, its arrow pointing down at the "?" button
            isUnderView = false,
            joint = xOffset / archiveTextView.width.coerceAtLeast(1),
            duration = 5000L,
            extraX = xOffset.toInt()
        )
    }

    /**
     * The sheet's container view: it sizes the sheet, draws its background and turns taps above
     * the content into dismissal.
     */
    private inner class RootView : FrameLayout(this@BookmarksIntroBottomSheet.context) {

        /**
         * True when the content and the footer need at least the whole available height. Only then
         * can the background pin to the top in onDraw.
         */
        private var fullHeight = false
        /**
         * Animates between 0 and 1 over 350ms toward the pinned state each time onDraw sets it.
         */
        private val pinnedToTop: AnimatedFloat by unsafeLazy {
            AnimatedFloat(this, 0L, 350L, CubicBezierInterpolator.EASE_OUT_QUINT)
        }
        private val rect = RectF()

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The status-bar top padding is applied under ignoreLayout so this call does not
            // request another layout while measuring.
            ignoreLayout = true
            setPadding(0, AndroidUtilities.statusBarHeight, 0, 0)
            ignoreLayout = false

            setHorizontalPadding(6)

            val height = MeasureSpec.getSize(heightMeasureSpec)
            val contentWidthSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight,
                MeasureSpec.EXACTLY
            )

            contentLayout.measure(
                contentWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            footerLayout.measure(
                contentWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            // Example with height 2000, status bar 60 and backgroundPaddingTop 20. Content 900
            // plus footer 200 gives 1180, which is under 1600, so the padding is 0 and is then
            // raised to the minimum of 20. Content 1500 plus footer 200 gives 1780, so the padding
            // is 2000 - 1600 = 400, less the 220 left unused, which is 180. A total of 2500 keeps
            // 400.
            val scrollHeight =
                contentLayout.measuredHeight + footerLayout.measuredHeight + backgroundPaddingTop + AndroidUtilities.statusBarHeight
            val scrollPadding = if (scrollHeight < 4 * height / 5.0f) {
                0
            } else {
                (height - 4 * height / 5.0f).toInt()
            }.let {
                if (it != 0 && scrollHeight < height) {
                    it - (height - scrollHeight)
                } else {
                    it
                }
            }.let {
                if (it < backgroundPaddingTop) {
                    backgroundPaddingTop
                } else {
                    it
                }
            }

            // The padding is changed only when it differs, and under ignoreLayout, because the
            // scroll view's own requestLayout also checks that flag.
            if (scrollView.paddingTop != scrollPadding) {
                ignoreLayout = true
                scrollView.setPadding(0, scrollPadding, 0, 0)
                ignoreLayout = false
            }
            fullHeight = scrollHeight >= height

            // The sheet is exactly as tall as its content, but never taller than the available
            // height.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(min(scrollHeight, height), MeasureSpec.EXACTLY)
            )
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            // Each layout resyncs scrollOffsetY, the shadow and the background with the new sizes.
            updateLayout()
        }

        override fun requestLayout() {
            if (ignoreLayout) {
                return
            }
            super.requestLayout()
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            // A press above the visible top of the content dismisses the sheet. When the offset is
            // 0, the content already reaches the top, so no area counts as outside.
            if (ev.action == MotionEvent.ACTION_DOWN && scrollOffsetY != 0 && ev.y < scrollOffsetY) {
                dismiss()
                return true
            }
            return super.onInterceptTouchEvent(ev)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Once the sheet is dismissed, touches on the container are no longer handled.
            return !isDismissed && super.onTouchEvent(e)
        }

        override fun onDraw(canvas: Canvas) {
            // The shadow drawable starts 13dp above the content's edge, minus the background
            // padding. Its bottom reaches 15dp plus that padding past the view, so no bottom edge
            // shows.
            val shadowTop = scrollOffsetY - backgroundPaddingTop - 13.dpToPx()
            val height = measuredHeight + 15.dpToPx() + backgroundPaddingTop

            // Pinning needs a full-height sheet whose content top has scrolled up to the status
            // bar. pinnedAmount then eases the background top from following the content toward
            // -backgroundPaddingTop. At 0.5 it is halfway between the two.
            val isPinned = fullHeight && shadowTop + backgroundPaddingTop <= AndroidUtilities.statusBarHeight
            val pinnedAmount = pinnedToTop.set(isPinned)
            val backgroundTop = AndroidUtilities.lerp(shadowTop + AndroidUtilities.statusBarHeight, -backgroundPaddingTop, pinnedAmount)

            shadowDrawable.setBounds(0, backgroundTop, measuredWidth, height)
            shadowDrawable.draw(canvas)

            val separatorAlpha = 1f - pinnedAmount
            // If the sheet is not pinned at all, only the background is drawn.
            if (separatorAlpha == 1f) {
                return
            }

            // While pinned, a 24dp strip in the gray background color is drawn at the top edge of
            // the background. Its corner radius shrinks from 12dp to 0 as pinnedAmount goes to 1.
            Theme.dialogs_onlineCirclePaint.color = Theme.key_dialogBackgroundGray.toThemedColor()
            rect.set(backgroundPaddingLeft.toFloat(), (backgroundPaddingTop + backgroundTop).toFloat(), (measuredWidth - backgroundPaddingLeft).toFloat(), (backgroundPaddingTop + backgroundTop + 24.dpToPx()).toFloat())
            canvas.drawRoundRect(rect, 12.dpToPx() * separatorAlpha, 12.dpToPx() * separatorAlpha, Theme.dialogs_onlineCirclePaint)
        }
    }
}
