package com.dalsaLix.ui.ai.chat

/** Requests a new layout of the root view whenever the keyboard is shown or hidden. */
class RootViewKeyboardDelegate(
    private val view: AiChatBottomSheet.RootView,
) : KeyboardVisibilityDetector.Delegate {

    /**
     * The height is ignored; both changes only trigger a new layout pass.
     */
    override fun onKeyboardShown(keyboardHeight: Int) = view.requestLayout()

    override fun onKeyboardHidden() = view.requestLayout()
}
