/*
 * Builds an ItemOptions popup from a list of MenuItem entries and fades in a dim behind the anchor
 * view while the popup is open. showMenuWithSubmenus creates the popup and walks the items through
 * processMenuItems and addOptionMenuItem, which recurse into swipeback pages for options with
 * sub-items. Each row is built by addItem. A click on a top-level option goes to mode0 with its
 * id, and a click on a nested option goes to mode1 with its id and its parent's id, unless the
 * option is disabled or premium-locked. The dim state (scrimView, scrimPaintAlpha, scrimViewAlpha)
 * is exposed read-only, and containerView is invalidated on every change. scrimViewAlphaAnimator
 * and shouldHideDimOnDismiss are shared between dimBehindView, closeMenu and the popup's dismiss
 * handler.
 */
package com.dalsaLix.ui.ai.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.fork.utils.Callbacks.Callback2
import com.dalsaLix.fork.utils.Callbacks.ReturnableCallback
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper

import kotlin.math.max

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBarMenuSubItem
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.ChatMessageCell
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.LaunchActivity

/**
 * The three getters run once per option while the menu is being built, so a row's disabled and
 * checked state is fixed for the lifetime of that popup.
 */
class PopupMenuHelper(
    private val themeDelegate: Theme.ResourcesProvider?,
    private val bulletinFactory: BulletinFactory,
    private val containerView: ViewGroup,
    private val disabledMenuItemIdsGetter: ReturnableCallback<List<String>>,
    private val checkedMenuItemsGetter: ReturnableCallback<Map<String, String>>,
    private val disabledMenuItemClickMessageGetter: ReturnableCallback<CharSequence>,
    private val onPopupWindowShowCallback: Callback,
    private val onPopupWindowDismissCallback: Callback,
) {
    /**
     * The view being dimmed behind; dimBehindView sets it, and it is cleared once the fade-out
     * finishes.
     */
    var scrimView: View? = null
        private set(value) {
            if (field == value) return
            field = value
        }
    /**
     * Reset to 1 when a dim starts; closeMenu(false) animates it from 1 to 0 over 150 ms.
     */
    var scrimViewAlpha: Float = 1f
        private set

    val scrimPaint: Paint by unsafeLazy { Paint() }
    /**
     * Current dim strength; it rises from 0 to the requested value on show and falls back to 0 on
     * hide.
     */
    var scrimPaintAlpha = 0f
        private set
    /**
     * scrimPaintAlpha divided by the peak of the running animation, so it stays between 0 and 1
     * while the dim animates; for example, 0.1 out of 0.2 gives 0.5.
     */
    private var scrimViewProgress = 0f

    private var translationY = 0f
    private var currentItemOptions: ItemOptions? = null
    /**
     * closeMenu(false) sets this to false so the dismiss handler skips the fade-out once, and the
     * handler then sets it back to true.
     */
    private var shouldHideDimOnDismiss = true

    // Animators
    private var scrimViewAlphaAnimator: ValueAnimator? = null

    /**
     * Dismisses any open popup so it does not outlive its host.
     */
    fun onParentDestroy() {
        currentItemOptions?.dismiss()
        currentItemOptions = null
    }

    fun showMenuWithSubmenus(
        anchorView: View,
        x: Float,
        y: Float,
        items: List<MenuItem>,
        mode0: Callback1<String>? = null,
        mode1: Callback2<String, String>? = null,
        hideDim: Boolean = true,
        offsetY: Int = 0,
    ) {
        val options = ItemOptions.makeOptions(
            containerView,
            themeDelegate,
            anchorView,
            true,
            false,
        ).apply {
            setDismissWithButtons(true)
            // The popup is aligned to the side of the touch point; with a 1080 px wide container,
            // x = 300 gives LEFT and x = 700 gives RIGHT.
            setGravity(if (x < (containerView.measuredWidth / 2)) Gravity.LEFT else Gravity.RIGHT)
            // ItemOptions' own dim is switched off because dimBehindView supplies the dim.
            setDimAlpha(0)
            translationY = offsetY.toFloat()
            translate(0f, translationY)

            // Handle dismiss callback
            setOnDismiss {
                currentItemOptions = null
                if (shouldHideDimOnDismiss) {
                    dimBehindView(null, 0f)
                } else {
                    shouldHideDimOnDismiss = true
                }
                onPopupWindowDismissCallback.invoke()
            }
        }

        // Top-level items get no parentId, so their clicks are routed to mode0.
        processMenuItems(options, items, mode0, mode1, null)

        // Store current options and show menu
        currentItemOptions = options
        onPopupWindowShowCallback.invoke()
        dimBehindView(anchorView, 0.2f)
        options.show()
    }

    private fun processMenuItems(
        options: ItemOptions,
        items: List<MenuItem>,
        mode0: Callback1<String>?,
        mode1: Callback2<String, String>?,
        parentId: String?,
    ) {
        // Rows are added in list order, and this is re-entered for each submenu page.
        items.forEach { item ->
            when (item) {
                is MenuItem.Gap -> options.addGap()
                is MenuItem.Option -> {
                    addOptionMenuItem(options, item, mode0, mode1, parentId)
                }
                is MenuItem.InfoBlock -> {
                    // The text block is set at size 13 with a width of 200 dp.
                    options.addText(item.text, 13, dpToPx(200))
                }
            }
        }
    }

    private fun addOptionMenuItem(
        options: ItemOptions,
        option: MenuItem.Option,
        mode0: Callback1<String>?,
        mode1: Callback2<String, String>?,
        parentId: String?,
    ) {
        val isDisabled = disabledMenuItemIdsGetter.invoke().contains(option.id)
        // An option counts as checked when its id appears among the map's values, not its keys;
        // for example, {"model" to "fast"} checks the option whose id is "fast".
        val isChecked = checkedMenuItemsGetter.invoke().containsValue(option.id)
        // The lock applies only when the option is flagged and the user is not premium.
        val showLock = option.isPremiumLocked && !ForkPremiumHelper.isPremium()

        // The lock icon overrides any resource icon; remote icons have no resource id here and are
        // loaded onto the row after it is created.
        val iconRes = when {
            showLock -> R.drawable.fork_ic_premium_locked
            option.icon is MenuItem.IconType.DrawableResource -> option.icon.resId
            else -> 0
        }

        // The submenu page starts with a Back row, then the children, which are processed with
        // this option's id as parentId so that their clicks reach mode1.
        if (option.subItems.isNotEmpty()) {
            val sub = options.makeSwipeback()
            sub.setMaxHeight(dpToPx(400))

            addItem(
                options = sub,
                checked = false,
                iconRes = R.drawable.msg_arrow_back,
                title = telegramString(R.string.Back),
                callback = { options.closeSwipeback() },
            )

            processMenuItems(sub, option.subItems, mode0, mode1, option.id)

            val item = addItem(
                options = options,
                checked = isChecked,
                iconRes = iconRes,
                title = option.title,
                callback = {
                    if (isDisabled) {
                        bulletinFactory.createSimpleBulletin(
                            R.raw.error,
                            disabledMenuItemClickMessageGetter.invoke(),
                        ).show()
                    } else {
                        options.openSwipeback(sub)
                    }
                },
            )

            // Disabled rows are drawn at half opacity but still respond, so that a click can show
            // the explanatory bulletin.
            if (isDisabled) item.alpha = 0.5f
            // The right arrow marks the row as opening a submenu.
            item.setRightIcon(R.drawable.msg_arrowright)
        } else {
            val item = addItem(
                options = options,
                checked = isChecked,
                iconRes = iconRes,
                title = option.title,
                callback = {
                    when {
                        isDisabled -> {
                            bulletinFactory.createSimpleBulletin(
                                R.raw.error,
                                disabledMenuItemClickMessageGetter.invoke(),
                            ).show()
                        }
                        showLock -> {
                            bulletinFactory.createSimpleBulletin(
                                R.raw.fork_premium_bulletin,
                                forkString(R.string.fork_premium_required_bulletin_title),
                                AndroidUtilities.replaceTags(forkString(R.string.fork_premium_required_bulletin_subtitle)),
                                forkString(R.string.fork_premium_required_bulletin_action_button),
                                {
                                    val lastFragment: BaseFragment = LaunchActivity.getLastFragment()
                                    // The premium screen is opened from the topmost fragment with
                                    // "ask_ai" as its source tag.
                                    AuthGateHelper.safeOpenForkPremiumScreen(lastFragment, "ask_ai")
                                },
                            ).show()
                        }
                        parentId != null -> {
                            mode1?.invoke(option.id, parentId)
                        }
                        else -> {
                            mode0?.invoke(option.id)
                        }
                    }
                    closeMenu()
                },
            )

            if (isDisabled) item.alpha = 0.5f
            // A remote icon is loaded only on rows that show neither the lock nor a check.
            if (!showLock && !isChecked) {
                if (option.icon is MenuItem.IconType.Remote) {
                    item.setIcon(option.icon.url, false)
                }
            }
        }
    }

    /**
     * A null view keeps the current scrimView, which is how the dismiss handler fades out the dim
     * it started.
     */
    private fun dimBehindView(view: View?, value: Float) {
        if (view != null) {
            scrimView = view
        }

        val show = value > 0
        (scrimView as? ChatMessageCell)?.setInvalidatesParent(show)
        containerView.invalidate()

        // Listeners are removed before cancelling so the old animator's end callback cannot clear
        // scrimView in the middle of a new dim.
        scrimViewAlphaAnimator?.apply {
            removeAllListeners()
            cancel()
        }

        // This is the peak used to normalise the progress; hiding from 0.2 gives max(0.2, 0) =
        // 0.2, so the progress starts at 1 and falls to 0.
        val maxValue = max(scrimPaintAlpha, value)

        // Showing always animates from 0, while hiding animates from whatever strength is current.
        val animator = if (show) {
            scrimViewAlpha = 1f
            scrimViewProgress = 0f
            scrimViewAlphaAnimator?.cancel()
            ValueAnimator.ofFloat(0f, value)
        } else {
            scrimViewProgress = scrimPaintAlpha / maxValue
            ValueAnimator.ofFloat(scrimPaintAlpha, 0f)
        }

        animator.addUpdateListener { anim ->
            val v = anim.animatedValue as Float
            scrimPaintAlpha = v
            scrimViewProgress = v / maxValue
            containerView.invalidate()
        }

        animator.interpolator = CubicBezierInterpolator.EASE_OUT_QUINT
        animator.duration = 320
        // The cell is captured now because scrimView can change before the animation ends.
        val cell = scrimView as? ChatMessageCell
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Release the dimmed view once the dim has faded out
                if (!show) {
                    cell?.setInvalidatesParent(false)
                    scrimView = null
                    containerView.invalidate()
                }
            }
        })

        // When an earlier closeMenu(false) has already faded the view to 0, the view is dropped at
        // once.
        if (scrimView != null && scrimViewAlpha <= 0) {
            scrimView = null
        }

        // The animator is kept so that the next dimBehindView or closeMenu call can cancel it.
        scrimViewAlphaAnimator = animator
        animator.start()
    }

    /**
     * With hideDim false, the dim stays as it is and only scrimViewAlpha fades from 1 to 0 over
     * 150 ms; that fade is stored in scrimViewAlphaAnimator so a later dimBehindView cancels it.
     */
    private fun closeMenu(hideDim: Boolean = true) {
        shouldHideDimOnDismiss = hideDim
        // Cancelled before the dismiss, whose handler starts the dim's fade-out.
        scrimViewAlphaAnimator?.apply {
            removeAllListeners()
            cancel()
        }
        currentItemOptions?.dismiss()
        currentItemOptions = null

        if (!hideDim) {
            scrimViewAlphaAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                addUpdateListener {
                    scrimViewAlpha = it.animatedValue as Float
                    containerView.invalidate()
                }
                duration = 150
                start()
            }
        }
    }

    private fun addItem(
        options: ItemOptions,
        checked: Boolean,
        @DrawableRes iconRes: Int,
        title: CharSequence,
        callback: Callback,
    ): ActionBarMenuSubItem {
        // Every row is a checkable item, and unchecked rows simply show no check mark.
        val item = options.addChecked()
        item.setChecked(checked)
        item.setCheckColor(Theme.key_radioBackgroundChecked)
        item.setIcon(iconRes)
        item.setText(title)
        // Throttled so a double tap can't run the callback twice. Callbacks that should close the
        // popup call closeMenu themselves.
        item.safeThrottledClick {
            callback.invoke()
        }
        return item
    }
}
