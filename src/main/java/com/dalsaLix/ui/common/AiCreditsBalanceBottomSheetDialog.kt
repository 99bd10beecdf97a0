/*
 * Shows a bottom sheet with the user's AI credit balance in its title. Below the title sit a
 * three-row table of credit sources and a note, and buy, premium and get-free buttons wired to the
 * three callbacks passed in. The buttons, subtitle and custom table view go to
 * CommonBottomSheetDialog through its constructor. The title goes there empty and is filled in by
 * the init block, which runs after the base construction and writes to the inherited
 * titleTextView.
 */
package com.dalsaLix.ui.common

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.utils.extentions.common.setVerticalPadding
import com.dalsaLix.utils.helper.AiChatHelper
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.LayoutHelper.MATCH_PARENT
import org.telegram.ui.Components.LayoutHelper.WRAP_CONTENT
import org.telegram.ui.Components.TableView

class AiCreditsBalanceBottomSheetDialog(
    context: Context,
    resourceManager: ResourceManager,
    creditsAmount: Float,
    onBuyAiCreditsClickAction: Callbacks.Callback,
    onForkPremiumClickAction: Callbacks.Callback,
    onGetFreeAiCreditsClickAction: Callbacks.Callback,
) : CommonBottomSheetDialog(
    context = context,
    showCloseButton = true,
    headerImage = CommonBottomSheetDialog.HeaderImage.Animation(R.raw.fork_ai_credits_balance),
    titleText = "",
    subtitleText = resourceManager.getString(R.string.ai_credits_balance_description),
    positivePrimaryButton = CommonBottomSheetDialog.Button(
        text = resourceManager.getString(R.string.ai_credits_buy),
        onClickAction = onBuyAiCreditsClickAction,
    ),
    positiveSecondaryButton = CommonBottomSheetDialog.Button(
        text = resourceManager.getString(R.string.fork_premium_title),
        onClickAction = onForkPremiumClickAction,
    ),
    negativeButton = CommonBottomSheetDialog.Button(
        text = resourceManager.getString(R.string.ai_credits_get_free),
        onClickAction = onGetFreeAiCreditsClickAction,
    ),
    customViewCreator = {
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            // Label and value string-resource pairs, one per table row: free, premium, then bought
            // credits. Rows are added in this order.
            val elements = listOf(
                resourceManager.getString(R.string.ai_credits_balance_free_title) to
                    resourceManager.getString(R.string.ai_credits_balance_free_value),
                resourceManager.getString(R.string.ai_credits_balance_premium_title) to
                    resourceManager.getString(R.string.ai_credits_balance_premium_value),
                resourceManager.getString(R.string.ai_credits_balance_buy_title) to
                    resourceManager.getString(R.string.ai_credits_balance_buy_value),
            )

            // Each pair becomes one TableView row, and the table spans the full width of the
            // vertical layout.
            TableView(context, null).let { table ->
                elements.forEach { (title, value) ->
                    table.addRow(title, value)
                }
                addView(table, LayoutHelper.createLinear(MATCH_PARENT, WRAP_CONTENT))
            }

            // The gray note under the table uses 14dp text and is centered. Its line spacing adds
            // 2dp, converted to pixels, on top of the normal 1x multiplier.
            TextView(context).apply {
                setTextColor(toThemedColor(Theme.key_dialogTextGray2))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
                gravity = Gravity.CENTER
                setLineSpacing(dpToPx(2).toFloat(), 1f)
                setVerticalPadding(5)

                text = resourceManager.getString(R.string.ai_credits_balance_note)
            }.also {
                // The note gets 5dp margins left and right and 12dp above, which separates it from
                // the table, and it is centered horizontally.
                addView(
                    it,
                    LayoutHelper.createLinear(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 5, 12, 5, 0)
                )
            }
        }
    }
) {

    init {
        // ImageSpan needs explicit drawable bounds to size the icon; here the icon is a 20dp
        // square in pixels.
        val drawable = resourceManager.getDrawable(R.drawable.fork_ic_ai_credits_balance).apply {
            setBounds(0, 0, dpToPx(20), dpToPx(20))
        }
        val span = ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM)
        // The span covers the single space at indices 0 to 1, so the drawable replaces that
        // character when drawn. The exclusive flags keep text appended at either edge outside the
        // span.
        val imageSpanned = SpannableStringBuilder(" ").apply {
            setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val titleInfo = resourceManager.getString(R.string.ai_credits_balance_title)
        // The title reads as the title string, then the icon, a space and the amount formatted by
        // AiChatHelper. No space goes between the title and the icon, so any gap must come from
        // the string resource itself.
        val titleText = SpannableStringBuilder(titleInfo).apply {
            append(imageSpanned)
            append(" ")
            append(AiChatHelper.getFormattedCreditsAmountText(creditsAmount))
        }

        // This overwrites the empty title given to the base class, so the balance appears only
        // once this init block has run.
        titleTextView.text = titleText
    }
}
