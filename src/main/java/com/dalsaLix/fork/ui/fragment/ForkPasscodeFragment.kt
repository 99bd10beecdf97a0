/*
 * Shows a passcode entry screen for one section type, or for one dialog when the type is DIALOG,
 * and after unlocking either opens the target fragment or simply closes. The root FrameLayout and
 * the PasscodeView are built on first access from onCreateView. The pause and resume of the
 * PasscodeView follow the fragment's own lifecycle. With no target fragment the screen guards a
 * whole section: back press also drops that section's fragments stacked below it, swipe-back is
 * disabled, and locksSectionOf lets other code test stacked fragments. Unlocking goes through
 * openSection, which retries every 100 ms while the layout is mid-transition.
 */
package com.dalsaLix.fork.ui.fragment

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.dalsaLix.fork.enums.PasscodeSectionType
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.delegate.resettableLazy

import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.PasscodeView
import org.telegram.ui.DialogsActivity

class ForkPasscodeFragment(
    private val fragment: BaseFragment?,
    private val passcodeSectionType: PasscodeSectionType,
    private val dialogId: Long,
) : MvpFragment() {

    private val rootView: FrameLayout by resettableLazy { initRootView() }

    private val forkPasscodeView: PasscodeView by resettableLazy { initPasscodeView() }

    /**
     * Kept as one Runnable instance so the same object can be both posted and cancelled.
     */
    private val resumePasscodeView = Runnable { forkPasscodeView.onResume() }

    override fun onResume() {
        super.onResume()
        // Cancelling first means repeated onResume calls leave at most one pending resume queued.
        AndroidUtilities.cancelRunOnUIThread(resumePasscodeView)
        AndroidUtilities.runOnUIThread(resumePasscodeView)
    }

    override fun onPause() {
        // Drops a resume that is still queued so it cannot run after the view is paused.
        AndroidUtilities.cancelRunOnUIThread(resumePasscodeView)
        forkPasscodeView.onPause()
        super.onPause()
    }

    override fun onCreateView(context: Context): View {
        // Reading the delegate here creates the FrameLayout on the first call.
        val rootView = rootView

        setupActionBar()

        // First access to forkPasscodeView builds it with this fragment and dialogId and wires its
        // delegate to openSection.
        rootView.addView(forkPasscodeView)
        forkPasscodeView.onShow(true, false)

        return rootView
    }

    override fun onBackPressed(invoked: Boolean): Boolean {
        if (invoked) {
            // Without a target fragment, leaving this screen also drops the
            // locked section's fragments stacked below it
            if (fragment == null) removeLockedSection()
            removeSelfFromStack()
        }
        return super.onBackPressed(invoked)
    }

    override fun canBeginSlide(): Boolean {
        // Swiping back is only allowed when a target fragment is set
        return fragment != null && super.canBeginSlide()
    }

    /**
     * Whether this screen, opened for a whole section, locks [stackedFragment].
     */
    fun locksSectionOf(stackedFragment: BaseFragment): Boolean {
        // Screens opened with a target fragment never count as locking anything, even when the
        // section matches.
        return fragment == null && isInLockedSection(stackedFragment)
    }

    /**
     * Removes the fragments from the first one of the locked section up to this screen.
     */
    private fun removeLockedSection() {
        val parentLayout = parentLayout ?: return
        val fragmentStack = parentLayout.fragmentStack ?: return
        // Both indices may be -1, when this screen or any locked fragment is missing; the range
        // check below then skips removal.
        val thisIndex = fragmentStack.indexOf(this)
        val lockedIndex = fragmentStack.indexOfFirst { isInLockedSection(it) }
        // For a stack [A, B, C, this] where B is the first locked fragment, lockedIndex 1 and
        // thisIndex 3 remove B and C, including any unlocked fragment between them.
        if (lockedIndex in 0 until thisIndex) {
            // Copied with toList because removeSelfFromStack changes the stack that the subList
            // view is backed by.
            fragmentStack.subList(lockedIndex, thisIndex).toList()
                .forEach { it.removeSelfFromStack() }
        }
    }

    /**
     * For non-DIALOG types a matching type is enough; for DIALOG the dialog ids must also be
     * equal.
     */
    private fun isInLockedSection(stackedFragment: BaseFragment): Boolean =
        stackedFragment.passcodeSectionType == passcodeSectionType &&
            (passcodeSectionType != PasscodeSectionType.DIALOG ||
                stackedFragment.passcodeDialogId == dialogId)

    private fun setupActionBar() {
        actionBar.setAddToContainer(false)
    }

    private fun initRootView(): FrameLayout =
        FrameLayout(context).apply {
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray))
        }

    private fun initPasscodeView(): PasscodeView =
        PasscodeView(
            context,
            passcodeSectionType,
            this,
            dialogId
        ).apply {
            setDelegate { openSection() }
        }

    private fun openSection() {
        val parentLayout = this.parentLayout ?: return

        // Nothing can be presented during a transition, so retry shortly
        if (parentLayout.checkTransitionAnimation()) {
            // The posted Runnable calls openSection again, so it keeps retrying until the
            // transition ends or parentLayout is gone.
            AndroidUtilities.runOnUIThread(openSectionAfterTransition, 100L)
            return
        }

        if (fragment == null) {
            // No target fragment: unlocking just closes this screen
            finishFragment()
            return
        }

        // Forward mode: open the chat with the forward panel instead of the dialogs list
        for (stackedFragment in parentLayout.fragmentStack) {
            // Only a dialogs list in forward mode changes the flow, and only when the target is a
            // ChatActivity that is presented successfully.
            if (stackedFragment is DialogsActivity && stackedFragment.isForward) {
                val forwardedFragment = fragment
                if (forwardedFragment is ChatActivity &&
                    presentFragment(forwardedFragment, true)
                ) {
                    forwardedFragment.showFieldPanelForForward(true, stackedFragment.forwardingMessages)
                    // Drop the forwarding dialogs list and the fragment below it
                    val stack = this.parentLayout?.fragmentStack ?: return
                    val listIndex = stack.indexOf(stackedFragment)
                    // If the list is no longer found, listIndex is -1 and both getOrNull calls
                    // return null, so nothing is removed.
                    stack.getOrNull(listIndex)?.removeSelfFromStack()
                    // Removing the list first does not shift the fragment before it, so listIndex
                    // - 1 still points at that fragment.
                    stack.getOrNull(listIndex - 1)?.removeSelfFromStack()
                    return
                }
            }
        }

        // The target fragment is non-null here because the null case returned above.
        val pushed = presentFragment(fragment, true)

        // Report the failed open and close this screen
        if (!pushed) {
            // The enum name is lowercased for the report, so DIALOG becomes "dialog".
            val section = passcodeSectionType.name.lowercase()
            SentryHelper.captureIssue(
                "section_passcode_open_failed",
                "section passcode accepted, but the section screen did not open",
                mapOf("section" to section),
            )
            finishFragment()
        }
    }

    /**
     * Declared after openSection but initialized with the instance, so it exists before any retry
     * is posted.
     */
    private val openSectionAfterTransition = Runnable { openSection() }
}
