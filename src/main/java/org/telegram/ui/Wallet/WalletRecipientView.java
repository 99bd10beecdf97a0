/*
 * Shows a wallet recipient as a rounded row with an avatar, a bold name, a two-line address and an
 * optional help icon, and opens a details dialog when tapped. setRecipient picks one of three
 * modes from the user and address it gets: a user (clickable, with the dialog), an address only
 * (not clickable, with a drawable badge), or nothing (the view is hidden). onMeasure widens the
 * inner content until the address fits, then scales it down to the width the view was given, and
 * onLayout centres the scaled content vertically. The inner AddressView draws the address itself
 * and plays a timed reveal, driven by one elapsed-milliseconds value that an animator advances.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.Arrays;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;

public class WalletRecipientView extends FrameLayout {
    private final Theme.ResourcesProvider resourcesProvider;

    /**
     * Holds every visible child and is the only view that gets scaled, so the outer view can keep
     * its measured size while the row shrinks to fit a long address.
     */
    private final FrameLayout content;
    private final BackupImageView addressInfoImage;
    private final TextView addressInfoName;
    private final AddressView addressInfoAddress;
    private final ImageView addressInfoIcon;
    /**
     * Reused on every setRecipient call with a user, so the avatar placeholder is updated in place
     * instead of being allocated again.
     */
    private final AvatarDrawable addressInfoAvatarDrawable = new AvatarDrawable();

    /**
     * Both fields are read by the click listener, so a tap always acts on the latest values passed
     * to setRecipient.
     */
    private TLRPC.User recipientUser;
    private String address;

    /**
     * openGramWallet runs from the link inside the details dialog, and copyCallback runs after the
     * address has been copied to the clipboard. Both run only after the dialog has been dismissed.
     */
    public WalletRecipientView(Context context, Theme.ResourcesProvider resourcesProvider, Runnable openGramWallet, Runnable copyCallback) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        content = new FrameLayout(context);
        // The outer view is the clickable one, so the content must copy its pressed state, or the
        // selector background would never show a press.
        content.setDuplicateParentStateEnabled(true);
        // A pivot at the top-left corner makes the scale set in onMeasure shrink the content
        // toward that corner. onLayout and getContentBottom both depend on this.
        content.setPivotX(0f);
        content.setPivotY(0f);
        addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        content.setBackground(Theme.createRadSelectorDrawable(
            getThemedColor(Theme.key_windowBackgroundGray),
            Theme.blendOver(
                getThemedColor(Theme.key_windowBackgroundGray),
                getThemedColor(Theme.key_listSelector)
            ),
            AndroidUtilities.dp(32), AndroidUtilities.dp(32)
        ));
        ScaleStateListAnimator.apply(this, 0.02f, 1.2f);

        addressInfoImage = new BackupImageView(context);
        addressInfoImage.setRoundRadius(AndroidUtilities.dp(18));
        content.addView(addressInfoImage, LayoutHelper.createFrame(34, 34, Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0));

        addressInfoName = new TextView(context);
        addressInfoName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addressInfoName.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        addressInfoName.setSingleLine();
        addressInfoName.setEllipsize(TextUtils.TruncateAt.END);
        addressInfoName.setTypeface(AndroidUtilities.bold());
        // The 60dp left margin clears the 34dp avatar at its 15dp inset, and the 52dp right margin
        // clears the 24dp icon at its 14dp inset.
        content.addView(addressInfoName, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 60, 7, 52, 0));

        addressInfoAddress = new AddressView(context);
        // onMeasure reads this view's margins to work out how wide the content must be to show the
        // whole address.
        content.addView(addressInfoAddress, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 60, 26, 52, 0));

        addressInfoIcon = new ImageView(context);
        addressInfoIcon.setImageResource(R.drawable.msg2_help);
        addressInfoIcon.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteGrayText6), PorterDuff.Mode.SRC_IN));
        addressInfoIcon.setScaleType(ImageView.ScaleType.CENTER);
        addressInfoIcon.setScaleX(0.9f);
        addressInfoIcon.setScaleY(0.9f);
        content.addView(addressInfoIcon, LayoutHelper.createFrame(24, 24, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 14, 0));

        // A tap does nothing unless there is both an address and a user. In address-only mode the
        // view is not clickable anyway.
        setOnClickListener(v -> {
            if (TextUtils.isEmpty(address) || recipientUser == null) {
                return;
            }

            // The one-element array lets the link and copy lambdas reach the dialog, which is only
            // created at the end. Those lambdas run only after show(), so the slot is filled by
            // then.
            final AlertDialog[] dialog = new AlertDialog[1];

            LinearLayout alertLayout = new LinearLayout(getContext());
            alertLayout.setOrientation(LinearLayout.VERTICAL);
            alertLayout.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
            if (recipientUser != null) {
                String firstName = UserObject.getForcedFirstName(recipientUser);
                LinearLayout profile = new LinearLayout(getContext());
                profile.setOrientation(LinearLayout.HORIZONTAL);
                profile.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                BackupImageView imageView = new BackupImageView(getContext());
                imageView.setRoundRadius(AndroidUtilities.dp(15));
                AvatarDrawable placeholder = new AvatarDrawable();
                placeholder.setInfo(recipientUser);
                imageView.setForUserOrChat(recipientUser, placeholder);
                profile.addView(imageView, LayoutHelper.createLinear(30, 30, Gravity.CENTER_VERTICAL));
                TextView textView = new TextView(getContext());
                textView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                textView.setText(LocaleController.formatString(R.string.WalletUserWallet, firstName));
                textView.setTypeface(AndroidUtilities.bold());
                textView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                profile.addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 9, 0, 0, 0));
                alertLayout.addView(profile, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL));
                LinkSpanDrawable.LinksTextView linksTextView = new LinkSpanDrawable.LinksTextView(getContext());
                linksTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
                linksTextView.setLinkTextColor(getThemedColor(Theme.key_chat_messageLinkIn));
                linksTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                linksTextView.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                // The tagged part of the localized text becomes a link. Tapping it closes the
                // dialog first and then hands control to openGramWallet.
                linksTextView.setText(AndroidUtilities.replaceSingleTag(LocaleController.formatString(R.string.WalletAddressLinkedToUser, UserObject.getUserName(recipientUser)), () -> {
                    dialog[0].dismiss();
                    openGramWallet.run();
                }));
                alertLayout.addView(linksTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 14f, 0, 0));
            }

            FrameLayout addressContainer = new FrameLayout(getContext());
            addressContainer.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
            TextView addressTextView = new TextView(getContext());
            addressTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            addressTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            addressTextView.setText(WalletImportFragment.formatAddressTwoLines(address));
            addressTextView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12));
            // A monospace font keeps the address columns aligned, the same font AddressView uses.
            addressTextView.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
            addressTextView.setBackground(Theme.createRadSelectorDrawable(
                    getThemedColor(Theme.key_windowBackgroundGray),
                    Theme.blendOver(
                            getThemedColor(Theme.key_windowBackgroundGray),
                            getThemedColor(Theme.key_listSelector)
                    ),
                    10, 10
            ));
            addressTextView.setGravity(Gravity.CENTER);
            addressContainer.addView(addressTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 0, 0, 0, 0));
            alertLayout.addView(addressContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 14, 0, 0));

            ScaleStateListAnimator.apply(addressTextView, 0.02f, 1.2f);
            // Tapping the address closes the dialog, copies the full address string and then
            // notifies the caller.
            addressTextView.setOnClickListener(view -> {
                dialog[0].dismiss();
                AndroidUtilities.addToClipboard(address);
                copyCallback.run();
            });

            dialog[0] = new AlertDialog.Builder(getContext(), resourcesProvider)
                    .setView(alertLayout)
                    .setPositiveButton(LocaleController.getString(R.string.OK), null)
                    .show();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the natural size. The width is then widened to fit the address, if
        // the measure spec allows it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LayoutParams layoutParams = (LayoutParams) addressInfoAddress.getLayoutParams();
        // One extra pixel is added after rounding up, so a width that only just fits does not get
        // ellipsized or cut off. For example, an address width of 208.8px becomes 209 + 1 = 210px,
        // plus the child's left and right margins as stored in its layout params.
        int addressInfoWidth = (int) Math.ceil(addressInfoAddress.getAddressWidth()) + 1 + layoutParams.leftMargin + layoutParams.rightMargin;
        // With an EXACTLY or AT_MOST spec narrower than the address needs, resolveSize keeps the
        // spec width, and the gap is made up by scaling instead.
        setMeasuredDimension(View.resolveSize(Math.max(getMeasuredWidth(), addressInfoWidth), widthMeasureSpec), getMeasuredHeight());

        int internalWidth = Math.max(getMeasuredWidth(), addressInfoWidth);
        // Example: a measured width of 300 with a needed internal width of 434 gives a scale of
        // 300/434 ≈ 0.69. The content is laid out at 434px and drawn at 69% size, so it fits. When
        // the address already fits, the scale is 1.
        float scale = getMeasuredWidth() / (float) internalWidth;
        content.measure(
                MeasureSpec.makeMeasureSpec(internalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );
        content.setScaleX(scale);
        content.setScaleY(scale);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Vertical centring uses the scaled height, because the top-left pivot keeps the visual
        // top at top2. Example: height 100 and scale 0.69 give round((100 − 69) / 2) = 16.
        int top2 = Math.round((getMeasuredHeight() - content.getMeasuredHeight() * content.getScaleY()) / 2f);
        content.layout(0, top2, content.getMeasuredWidth(), top2 + content.getMeasuredHeight());
    }

    public float getContentBottom() {
        // Returns the visual bottom edge after scaling. With pivotY at 0 this reduces to y +
        // height × scaleY, so the example above gives 16 + 100 × 0.69 = 85.
        return content.getY() + content.getPivotY() + (content.getHeight() - content.getPivotY()) * content.getScaleY();
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /**
     * Every branch sets clickability and visibility itself, and the address view is always
     * updated, so calling this again fully replaces the earlier state.
     */
    public void setRecipient(TLRPC.User user, String address) {
        // This compares user ids, with a null user counting as id 0, rather than address strings.
        // Switching to another user restarts the address reveal even when the address is the same.
        // A changed address still restarts it, because setAddress compares the strings.
        boolean addressChanged = (recipientUser != null ? recipientUser.id : 0) != (user != null ? user.id : 0);
        recipientUser = user;
        this.address = address;

        setClickable(!TextUtils.isEmpty(address));
        if (recipientUser != null) {
            setClickable(true);
            setVisibility(View.VISIBLE);
            addressInfoAvatarDrawable.setInfo(recipientUser);
            addressInfoImage.setForUserOrChat(recipientUser, addressInfoAvatarDrawable);
            addressInfoName.setText(UserObject.getUserName(recipientUser));
            if (!TextUtils.isEmpty(address)) {
                addressInfoAddress.setAddress(address, addressChanged);
                addressInfoIcon.setVisibility(View.VISIBLE);
            } else {
                // A user with no address still shows the name. Passing null makes AddressView draw
                // static placeholder bars, and the click listener returns early.
                addressInfoAddress.setAddress(null, addressChanged);
                addressInfoIcon.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(address)) {
                setClickable(false);
                setVisibility(View.VISIBLE);
                // In address-only mode the avatar slot shows a fixed drawable on a circle of the
                // accent colour. mutate() keeps any later tinting from affecting other uses of
                // that resource.
                addressInfoImage.setImageDrawable(new CombinedDrawable(
                    Theme.createCircleDrawable(AndroidUtilities.dp(34), Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider)),
                    getContext().getResources().getDrawable(R.drawable.menu_gram_24).mutate()
                ));
                addressInfoName.setText(LocaleController.getString(R.string.WalletGramWalletAddress));
                addressInfoAddress.setAddress(address, addressChanged);
                addressInfoIcon.setVisibility(View.GONE);
            } else {
                setClickable(false);
                setVisibility(View.GONE);
                // Passing true for reset clears the address view even if it already held null.
                addressInfoAddress.setAddress(null, true);
            }
        }
    }

    /**
     * Draws up to 48 characters as two rows of 24, in blocks of four with a one-character gap
     * between blocks. While revealing, each character falls in with a damped bounce and shows
     * random characters before settling on the real one.
     */
    private class AddressView extends View {
        private final static int WALLET_ADDRESS_MAX_LENGTH = 48;
        private final static int LINE_LENGTH = 24;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A one-character buffer, so drawText can be called per character without creating
         * strings.
         */
        private final char[] symbol = new char[1];
        private final Random random = new Random();
        /**
         * The last 50ms step at which each character's random shade was chosen. The value −1 means
         * none yet.
         */
        private final int[] shadeSteps = new int[WALLET_ADDRESS_MAX_LENGTH];
        private final float[] shades = new float[WALLET_ADDRESS_MAX_LENGTH];
        private final float characterWidth;
        private final Paint.FontMetrics metrics;
        private final float baseline;
        private final float lineHeight;
        private final float textHeight;

        private ValueAnimator animator;
        private String value;
        private float elapsed;
        private boolean pendingReveal;

        AddressView(Context context) {
            super(context);
            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
            paint.setTextSize(AndroidUtilities.dp(12));
            // The font is monospace, so the width of one glyph is used for every character and
            // every gap.
            characterWidth = paint.measureText("U");
            metrics = paint.getFontMetrics();
            baseline = -metrics.top;
            lineHeight = metrics.descent - metrics.ascent;
            // Tall enough for the first row's full extent plus one more line height for the second
            // row.
            textHeight = metrics.bottom - metrics.top + lineHeight;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription(LocaleController.getString(R.string.Loading));
        }

        /**
         * Empty input is treated as null, so an empty string and null count as the same value. A
         * call with the same value and no reset keeps the current animation and state.
         */
        void setAddress(String value, boolean reset) {
            if (TextUtils.isEmpty(value)) {
                value = null;
            }
            if (!reset && TextUtils.equals(this.value, value)) {
                return;
            }

            stopAnimator();
            this.value = value;
            elapsed = 0f;
            // Step numbers start at 0, so −1 makes the first draw of every character pick a new
            // random shade.
            Arrays.fill(shadeSteps, -1);
            pendingReveal = this.value != null;
            setContentDescription(this.value == null ? LocaleController.getString(R.string.Loading) : this.value);
            // The measured width depends on the address length, so a new layout pass is needed.
            requestLayout();
            startReveal();
            invalidate();
        }

        float getAddressWidth() {
            // Example: 24 characters give 24 + 23/4 = 29 character widths, and 10 characters give
            // 10 + 9/4 = 12. A null value reserves a full 24-character row for the placeholders.
            int length = value == null ? LINE_LENGTH : Math.min(LINE_LENGTH, value.length());
            return characterWidth * (length + Math.max(0, (length - 1) / 4));
        }

        private void startReveal() {
            // The reveal is put off until the view is attached and shown. onAttachedToWindow and
            // onVisibilityChanged call this again, so a pending reveal plays when the view first
            // appears.
            if (!pendingReveal || !isAttachedToWindow() || !isShown()) {
                return;
            }

            pendingReveal = false;
            int duration = getRevealDuration();
            // When the system has turned animators off (API 26 and up), the final frame is drawn
            // at once instead of running a silent animation.
            if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
                elapsed = duration;
                invalidate();
                return;
            }

            animator = ValueAnimator.ofFloat(0f, duration);
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                elapsed = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        /**
         * The caller must have a non-null value. The time runs until the last character finishes
         * falling. Example: 24 characters give a last delay of 23; with gaps that is slot 23 + 5 =
         * 28, and 28 × 18 = 504ms plus a 560ms fall gives 1064ms.
         */
        private int getRevealDuration() {
            int length = Math.min(LINE_LENGTH, value.length());
            int lastDelay = Math.max(0, length - 1);
            return (lastDelay + lastDelay / 4) * 18 + 10 * 56;
        }

        private void stopAnimator() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            startReveal();
        }

        @Override
        protected void onDetachedFromWindow() {
            // A reveal that already started is jumped to its end, so reattaching shows the
            // finished text and does not replay it. A reveal still pending stays pending and plays
            // on attach.
            stopAnimator();
            if (value != null && !pendingReveal) {
                elapsed = getRevealDuration();
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // isShown also checks every ancestor. Hiding the view during a reveal cancels it and
            // jumps to the final frame, or to 0 when there is nothing to reveal.
            if (isShown()) {
                startReveal();
            } else if (animator != null) {
                stopAnimator();
                elapsed = value == null ? 0 : getRevealDuration();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(
                    View.resolveSize((int) Math.ceil(getAddressWidth()), widthMeasureSpec),
                    View.resolveSize((int) Math.ceil(textHeight), heightMeasureSpec)
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int grayColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText6);
            int normalColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
            // A null value draws all 48 slots, two full rows, as placeholder bars.
            int length = value == null ? WALLET_ADDRESS_MAX_LENGTH : Math.min(WALLET_ADDRESS_MAX_LENGTH, value.length());

            // characters are drawn in blocks of 4, six blocks per line
            for (int index = 0; index < length; index += 4) {
                int row = index / LINE_LENGTH;
                int column = (index / 4) % 6;
                // Each block takes five character widths: four characters and one gap. This
                // matches getAddressWidth.
                float blockX = column * 5f * characterWidth;
                float blockY = baseline + row * lineHeight;
                // Block bars fade out one after another, 90ms apart, each over 180ms. Example: at
                // elapsed 360, column 3 has blockElapsed 90 and alpha 0.5. A null value keeps
                // every bar fully opaque.
                float blockElapsed = elapsed - column * 90f;
                float blockAlpha = value == null ? 1f : 1f - clamp(blockElapsed / 180f);
                if (blockAlpha > 0f) {
                    paint.setColor(grayColor);
                    paint.setAlpha(Math.round(paint.getAlpha() * 0.22f * blockAlpha));
                    // The ascent value is negative, so this is the vertical middle of the glyphs
                    // on this row, where the bar is centred.
                    float line = blockY + (metrics.ascent + metrics.descent) / 2f;
                    canvas.drawRoundRect(
                            blockX,
                            line - AndroidUtilities.dp(2),
                            blockX + Math.min(4, length - index) * characterWidth,
                            line + AndroidUtilities.dp(2),
                            AndroidUtilities.dp(2),
                            AndroidUtilities.dp(2),
                            paint
                    );
                }

                if (value == null) {
                    continue;
                }

                for (int offset = 0; offset < 4 && index + offset < length; offset++) {
                    int characterPosition = index + offset;
                    int letter = column * 5 + offset;
                    // The delay counts gap slots too (column × 5 + offset), so the reveal moves
                    // evenly across the spaced layout. Both rows use the same delays by column, so
                    // they reveal together.
                    float characterElapsed = elapsed - letter * 18f;
                    if (characterElapsed <= 0f) {
                        continue;
                    }

                    float fall = clamp(characterElapsed / 560f);
                    // The offset starts at 1, which draws the character 24dp higher, then decays
                    // with a cosine wobble that can dip below 0. It is forced to exactly 0 once
                    // the 560ms fall ends, so the resting position is exact.
                    float dy = fall >= 1f ? 0f : (float) (Math.exp(-8f * fall) * Math.cos(12f * fall));
                    // For the first 260ms the glyph is picked from a fixed 64-character table, at
                    // an index that moves every 50ms step. After that the real character is drawn.
                    int shadeStep = (int) (characterElapsed / 50f);
                    boolean revealing = characterElapsed < 260f;
                    symbol[0] = revealing ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt((characterPosition * 17 + shadeStep * 13) % 64) : value.charAt(characterPosition);
                    // A new random shade is chosen only when the step changes, so redraws within
                    // one 50ms step keep a steady colour.
                    if (revealing && shadeSteps[characterPosition] != shadeStep) {
                        shadeSteps[characterPosition] = shadeStep;
                        shades[characterPosition] = random.nextFloat();
                    }
                    // Settled characters alternate between gray and normal colour in a
                    // checkerboard by block and row, which makes the groups of four easy to tell
                    // apart.
                    paint.setColor(revealing ? ColorUtils.blendARGB(grayColor, normalColor, shades[characterPosition]) : (column + row) % 2 == 0 ? grayColor : normalColor);
                    // Each character fades in over its first 100ms.
                    paint.setAlpha(Math.round(paint.getAlpha() * clamp(characterElapsed / 100f)));
                    int clipSaveCount = canvas.save();
                    float textTop = baseline + metrics.descent + AndroidUtilities.dp(1);
                    // Row 0 is clipped to the band above textTop, and row 1 to the band below it.
                    // A second-row character falling from above stays hidden while it crosses the
                    // first row, and a first-row character cannot spill into the second row.
                    canvas.clipRect(0, row == 0 ? 0 : textTop, getWidth(), row == 0 ? textTop : getHeight());
                    canvas.drawText(symbol, 0, 1, blockX + offset * characterWidth, blockY - AndroidUtilities.dp(24) * dy, paint);
                    canvas.restoreToCount(clipSaveCount);
                }
            }
        }

        private float clamp(float value) {
            return Math.max(0f, Math.min(1f, value));
        }
    }
}
