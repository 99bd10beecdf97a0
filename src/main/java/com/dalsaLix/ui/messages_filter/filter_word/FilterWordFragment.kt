/*
 * Screen for editing one filter word. It shows an action bar with a save item, a text field, an
 * error line and a description. Each edit goes to FilterWordPresenter through a TextWatcher. The
 * presenter answers through FilterWordView methods that set the text, show or hide the error,
 * enable the save item, shake the fields or close the screen. Both the save item and the keyboard
 * Done action call presenter.onApplyClick, and a word reaches onApplyWordAction only when the
 * presenter accepts it.
 */
package com.dalsaLix.ui.messages_filter.filter_word

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.core.view.isVisible

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.utils.extentions.common.layoutInflater
import com.dalsaLix.utils.extentions.common.onAction
import com.dalsaLix.utils.extentions.common.setEnabledWithAlpha
import com.dalsaLix.utils.extentions.common.shake
import com.dalsaLix.utils.extentions.common.showKeyboard
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.resettableLazy

import java.util.ArrayList

import moxy.ktx.moxyPresenter

import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.telegram.messenger.R
import org.telegram.messenger.databinding.ForkFragmentFilterWordBinding
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription

class FilterWordFragment(
    originalWord: String?,
    private val onApplyWordAction: Callbacks.Callback1<String>,
) : MvpFragment(), FilterWordView {
    /**
     * Koin builds the presenter with originalWord as its parameter, so editing starts from the
     * word passed in; a null word becomes empty inside the presenter.
     */
    private val presenter by moxyPresenter { inject<FilterWordPresenter> { parametersOf(originalWord) }.value }
    private val resourceManager: ResourceManager by inject()
    /**
     * Kept so renderApplyButtonState can enable or dim the save item; it is null until
     * setupActionBar runs, and render calls before that change nothing.
     */
    private var applyItem: ActionBarMenuItem? = null
    /**
     * The binding is inflated on first access and then shared by every setup and render method.
     */
    private val binding by resettableLazy { ForkFragmentFilterWordBinding.inflate(layoutInflater) }

    override fun onCreateView(context: Context): View {
        // setupActionBar runs first so applyItem exists before any button state is rendered; the
        // later steps only touch the binding.
        setupActionBar()
        setupColors()
        setupListeners()
        setupViews()

        return binding.root
    }

    override fun renderWord(word: String) {
        with(binding.editWord) {
            // Once setupListeners has run, setText also fires the TextWatcher, so the presenter
            // re-checks the word it just rendered.
            setText(word)
            // Puts the cursor after the last character; for "spam" the selection goes to index 4,
            // so typing continues at the end.
            setSelection(word.length)
        }
    }

    override fun renderError(isErrorVisible: Boolean, errorText: String) {
        with(binding.textError) {
            text = errorText
            // The text is updated even while hidden; only isErrorVisible decides whether it is
            // shown.
            isVisible = isErrorVisible
        }
    }

    private fun setupListeners() {
        with(binding.editWord) {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // A null Editable is sent as an empty string; trimming and the length checks
                    // happen in the presenter.
                    presenter.onWordChanged(editable?.toString().orEmpty())
                }

                override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) = Unit
                override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) = Unit
            })
        }
    }

    override fun renderApplyButtonState(isEnabled: Boolean) {
        applyItem?.setEnabledWithAlpha(isEnabled)
    }

    override fun saveWordAndFinishScreen(word: String) {
        // The screen is finished before the callback runs, and the callback gets the word exactly
        // as the presenter passed it.
        finishFragment()
        onApplyWordAction.invoke(word)
    }

    override fun shakeViewsOnError() {
        with(binding) {
            editWord.shake()
            textError.shake(false)
        }
    }

    override fun onTransitionAnimationEnd(isOpen: Boolean, backward: Boolean) {
        super.onTransitionAnimationEnd(isOpen, backward)
        // The keyboard opens only when an opening, forward transition ends, not when the user
        // comes back to this screen from another one.
        if (isOpen && !backward) {
            binding.editWord.showKeyboard()
        }
    }

    /**
     * Lists the action bar, background and text-field colors to apply again when the theme
     * changes; setupColors paints the starting colors once.
     */
    override fun getThemeDescriptions(): ArrayList<ThemeDescription> = arrayListOf(
        ThemeDescription(actionBar, ThemeDescription.FLAG_BACKGROUND, Theme.key_actionBarDefault),
        ThemeDescription(actionBar, ThemeDescription.FLAG_AB_ITEMSCOLOR, Theme.key_actionBarDefaultIcon),
        ThemeDescription(actionBar, ThemeDescription.FLAG_AB_TITLECOLOR, Theme.key_actionBarDefaultTitle),
        ThemeDescription(actionBar, ThemeDescription.FLAG_AB_SELECTORCOLOR, Theme.key_actionBarDefaultSelector),

        ThemeDescription(binding.root, ThemeDescription.FLAG_BACKGROUND, Theme.key_windowBackgroundGray),
        ThemeDescription(binding.linearWordSection, ThemeDescription.FLAG_BACKGROUND, Theme.key_windowBackgroundWhite),

        ThemeDescription(
            binding.editWord,
            ThemeDescription.FLAG_TEXTCOLOR,
            Theme.key_windowBackgroundWhiteBlackText
        ),
        ThemeDescription(
            binding.editWord,
            ThemeDescription.FLAG_HINTTEXTCOLOR,
            Theme.key_windowBackgroundWhiteHintText
        ),
    )

    private fun setupActionBar() {
        actionBar.apply {
            setBackButtonImage(R.drawable.ic_ab_back)
            setTitle(resourceManager.getString(R.string.messages_filter_word))
            setAllowOverlayTitle(true)

            applyItem = createMenu().addItem(IdFabric.Menu.SAVE, R.drawable.list_check)
            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    when (id) {
                        -1 -> finishFragment()
                        IdFabric.Menu.SAVE -> presenter.onApplyClick()
                    }
                }
            })
        }
    }

    private fun setupColors() {
        with(binding) {
            root.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundGray))
            linearWordSection.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite))
            textTitle.apply {
                setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlueText))
                withMediumTypeface()
            }

            with(editWord) {
                setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText))
                setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText))
            }

            textError.setTextColor(getThemedColor(Theme.key_color_red))
            textDescription.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText))
        }
    }

    private fun setupViews() {
        with(binding) {
            with(editWord) {
                background = null
                hint = resourceManager.getString(R.string.messages_filter_word_hint)
                // Done on the keyboard takes the same path as the save item, so an invalid word
                // shakes the fields instead of being saved.
                onAction(EditorInfo.IME_ACTION_DONE) { presenter.onApplyClick() }
            }
            // Titles
            textTitle.text = resourceManager.getString(R.string.messages_filter_word)
            textDescription.text = resourceManager.getString(R.string.messages_filter_word_description)
        }
    }

    /**
     * Swipe-back is allowed for every touch event.
     */
    override fun isSwipeBackEnabled(event: MotionEvent?): Boolean = true

    companion object {
        /**
         * Has the same effect as the constructor; the callback receives the word once it is saved.
         */
        fun newInstance(originalWord: String?, onApplyWordAction: Callbacks.Callback1<String>): FilterWordFragment {
            return FilterWordFragment(originalWord, onApplyWordAction)
        }
    }
}
