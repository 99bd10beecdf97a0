/*
 * Shows a full-screen transparent dialog in which a wallet card flies out of a profile balance
 * button and settles in the middle of the screen. It sits over blur bitmaps, with a balance note
 * at the top, gift stickers and one optional action button at the bottom. The constructor builds
 * the view tree and picks the button: own wallet, send money or how it works. show() asks for blur
 * bitmaps, and once they arrive and the card's material is ready, animateTo(1) drives progress
 * from 0 to 1. On each tick, updateProgress maps progress onto the card's transform, the overlay
 * alphas, the clip line and the anchor's eject state. dismiss() runs progress back to 0, then
 * finishDismiss closes the window, drops the bitmaps and posts any queued afterDismiss action.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.math.BigDecimal;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ProfileBalanceView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.ScrimOptions;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceBitmap;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.ui.Components.chat.ViewPositionWatcher;
import org.telegram.ui.GradientClip;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Stories.recorder.HintView2;

public class ProfileWalletCardDialog extends Dialog {

    private final BaseFragment fragment;
    private final ProfileBalanceView anchor;

    private final FrameLayout root;
    private final View blurView;
    private final WalletCardComponent card;
    private final WalletGiftStickers stickers;
    private final ProfileActivity.Button2 sendPill;
    private final TextView publicNote;

    /**
     * Screen-space bounds of the anchor's button, captured once in the constructor; updateProgress
     * uses it as the starting size and position of the card.
     */
    private final RectF source = new RectF();
    private final Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF blurBounds = new RectF();
    private final BlurredBackgroundSourceBitmap buttonBlur;
    private final BlurredBackgroundDrawableViewFactory buttonBlurFactory;

    private final TL_wallet.card profileCard;
    private final boolean isSelf;
    private final boolean showSendMoney;
    private final boolean showHowItWorks;

    private Bitmap blurBitmap;
    private Insets insets = Insets.NONE;

    /**
     * Animation position: 0 is hidden and 1 is fully open. Only the animator in animateTo changes
     * it, and updateProgress reads it.
     */
    private float progress;
    /**
     * Tilt strength from 0 to 1, raised by startGyroscope after opening. updateProgress multiplies
     * it by lock, so it fades out again while closing.
     */
    private float gyroscope;
    /**
     * Y coordinate in root space above which the card is hidden while it ejects; 0 turns the clip
     * off in drawChild.
     */
    private float clipTop;
    /**
     * dismissing is set as soon as dismiss() starts, closed once finishDismiss has run, and
     * opening after the first open, so later open requests are ignored.
     */
    private boolean dismissing, closed, opening;
    /**
     * True only for the opening run, so the landing overshoots on a spring curve; closing uses the
     * plain eased lock value.
     */
    private boolean springy;
    private ValueAnimator animator, gyroscopeAnimator;
    private final GradientClip clip = new GradientClip();
    private final RectF clipRect = new RectF();
    private final RectF cardLayerBounds = new RectF();
    /**
     * Root's screen position, refreshed on every layout; it converts the screen-space source rect
     * into root coordinates.
     */
    private final int[] rootLocation = new int[2];

    // Action to run once the dialog has been dismissed.
    private Runnable afterDismiss;

    public ProfileWalletCardDialog(
        BaseFragment fragment,
        ProfileBalanceView anchor,
        TLRPC.User user,
        TL_wallet.card profileCard
    ) {
        super(fragment.getParentActivity(), R.style.TransparentDialog);
        this.fragment = fragment;
        this.anchor = anchor;
        this.profileCard = profileCard;

        // With a null user all three flags end up false, so showButton() is false and no action
        // button is shown.
        isSelf = user != null && user.id == UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId();
        showSendMoney =
            user != null &&
            !isSelf &&
            MessagesController.getInstance(fragment.getCurrentAccount()).config.walletAvailable.get();
        // How-it-works is the fallback for another user's profile when the wallet config does not
        // allow sending.
        showHowItWorks = user != null && !isSelf && !showSendMoney;

        // Read only once here, so the animation starts from where the button was when the dialog
        // was created.
        anchor.getButtonBoundsOnScreen(source);

        AndroidUtilities.enableEdgeToEdge(getWindow());

        root = new FrameLayout(getContext()) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The root always takes the full size it is offered and measures each child by
                // hand, so that the card can be shrunk to fit.
                final int width = MeasureSpec.getSize(widthMeasureSpec);
                final int height = MeasureSpec.getSize(heightMeasureSpec);

                setMeasuredDimension(width, height);

                // Side insets are removed first, and every size is floored at 1 so that tiny or
                // zero windows never give negative specs.
                final int innerWidth = Math.max(1, width - insets.left - insets.right);
                sendPill.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, innerWidth - AndroidUtilities.dp(24)), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(60), MeasureSpec.EXACTLY)
                );
                publicNote.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, innerWidth - AndroidUtilities.dp(48)), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );

                // Card width is capped at 420dp and kept 12dp from each edge. cardHeight is the
                // vertical room left after the top safe area, the bottom inset, 120dp for the
                // button area (48dp without a button) and the note. For example, height 2000,
                // safeTop 100, bottom 50, density 3 (360px) and no note give 1490.
                final int cardWidth = Math.min(AndroidUtilities.dp(420), Math.max(1, innerWidth - AndroidUtilities.dp(24)));
                final int cardHeight = Math.max(1,
                    height - safeTop() - insets.bottom -
                    AndroidUtilities.dp(showButton() ? 120 : 48) -
                    noteHeight());
                card.measure(
                    MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                // A card too tall for that room is measured again, narrower in proportion,
                // assuming its content height scales with its content width. For example,
                // cardWidth 1000, zero padding, measured height 2000 and cardHeight 1500 give
                // fittedWidth 750.
                if (card.getMeasuredHeight() > cardHeight) {
                    final int padding = card.getPaddingLeft() + card.getPaddingRight();
                    final int paddingVertical = card.getPaddingTop() + card.getPaddingBottom();
                    final int fittedWidth = padding + Math.round((cardWidth - padding) * (float) Math.max(0, cardHeight - paddingVertical) / Math.max(1, card.getMeasuredHeight() - paddingVertical));
                    card.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(1, fittedWidth), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    );
                }
                stickers.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                blurView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // rootLocation must be current before updateProgress at the end of this method
                // converts the anchor rect.
                getLocationOnScreen(rootLocation);
                final int safeWidth = getWidth() - insets.left - insets.right;
                final int centerX = insets.left + safeWidth / 2;
                // The pill sits 16dp above the bottom inset. Without a button, its height term is
                // 0, so buttonTop is just that 16dp line.
                final int buttonTop = getHeight() - insets.bottom - AndroidUtilities.dp(16) - (showButton() ? sendPill.getMeasuredHeight() : 0);
                // Using (width + 1) / 2 on the right side keeps odd widths intact when split
                // around centerX.
                sendPill.layout(
                    centerX - sendPill.getMeasuredWidth() / 2,
                    buttonTop,
                    centerX + (sendPill.getMeasuredWidth() + 1) / 2,
                    buttonTop + sendPill.getMeasuredHeight()
                );
                final int noteTop = safeTop() + AndroidUtilities.dp(36);
                publicNote.layout(
                    centerX - publicNote.getMeasuredWidth() / 2,
                    noteTop,
                    centerX + (publicNote.getMeasuredWidth() + 1) / 2,
                    noteTop + publicNote.getMeasuredHeight()
                );
                // Called after the note is laid out because the colour is sampled from the blur
                // bitmap at the note's centre.
                updateNoteColor();
                // The card is centred vertically, then clamped to lie below the note and 24dp
                // above the button. cardMaxTop is floored at cardMinTop, so when space is short
                // the card stays under the note.
                final int cardMinTop = safeTop() + AndroidUtilities.dp(24) + noteHeight();
                final int cardMaxTop = Math.max(cardMinTop, buttonTop - AndroidUtilities.dp(24) - card.getMeasuredHeight());
                final int cardTop = Math.max(cardMinTop, Math.min(cardMaxTop, (getHeight() - card.getMeasuredHeight()) / 2));
                final int cardLeft = centerX - card.getMeasuredWidth() / 2;
                card.layout(cardLeft, cardTop, cardLeft + card.getMeasuredWidth(), cardTop + card.getMeasuredHeight());
                stickers.layout(0, 0, getWidth(), getHeight());
                blurView.layout(0, 0, getWidth(), getHeight());
                // Re-checks the button blur source's scale against the root's new size; show()
                // repeats this once the bitmap has arrived.
                Blur3Utils.checkBitmapSourceMatrixScale(buttonBlur, this);
                // Re-applies the animation state, since card left/top and the anchor's
                // root-relative position may have changed.
                updateProgress();
            }

            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // While clipTop is positive, the card is drawn into its own layer and the area
                // above clipTop is painted over with GradientClip. A 28dp band below that line
                // gets its soft edge, so only the card's pixels are affected.
                if (child == card && clipTop > 0) {
                    cardLayerBounds.set(0, 0, card.getWidth(), card.getHeight());
                    // The bounds are mapped through the card's matrix because the card is scaled,
                    // rotated and translated. They are then widened by 4dp so that edge
                    // antialiasing stays inside the layer.
                    card.getMatrix().mapRect(cardLayerBounds);
                    cardLayerBounds.offset(card.getLeft(), card.getTop());
                    cardLayerBounds.inset(-AndroidUtilities.dp(4), -AndroidUtilities.dp(4));
                    final float softRadius = AndroidUtilities.dp(28);
                    // The layer is skipped when the card lies wholly below the soft band.
                    // intersect also trims the bounds to the root and fails when the card is fully
                    // off-screen.
                    if (cardLayerBounds.top < clipTop + softRadius && cardLayerBounds.intersect(0, 0, getWidth(), getHeight())) {
                        final int count = canvas.saveLayer(cardLayerBounds, null);
                        final boolean done = super.drawChild(canvas, child, drawingTime);
                        clipRect.set(cardLayerBounds.left, cardLayerBounds.top, cardLayerBounds.right, Math.min(cardLayerBounds.bottom, clipTop));
                        if (clipRect.height() > 0) canvas.drawRect(clipRect, clip.getPaint(1, 1f));
                        clipRect.set(cardLayerBounds.left, clipTop, cardLayerBounds.right, clipTop + softRadius);
                        clip.draw(canvas, clipRect, 1, 1f);
                        canvas.restoreToCount(count);
                        return done;
                    }
                }
                return super.drawChild(canvas, child, drawingTime);
            }
        };

        // Draws the blur bitmap stretched over the whole root and draws nothing until show()
        // delivers a bitmap that is not recycled.
        blurView = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (blurBitmap == null || blurBitmap.isRecycled()) return;
                blurBounds.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(blurBitmap, null, blurBounds, blurPaint);
            }

            @Override
            public boolean hasOverlappingRendering() { return false; }
        };
        // Starts invisible; updateProgress sets its alpha to progress, so the backdrop fades in
        // with the card.
        blurView.setAlpha(0);
        root.addView(blurView, LayoutHelper.createFrame(-1, -1));

        root.setClipChildren(false);
        root.setClipToPadding(false);
        // Tapping empty space dismisses the dialog. The card's empty listener below consumes its
        // own taps so they don't reach this one.
        root.setOnClickListener(view -> dismiss());
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            // Insets cover both system bars and the display cutout. They are consumed here and
            // laid out by hand in onLayout.
            insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            root.requestLayout();
            return WindowInsetsCompat.CONSUMED;
        });

        card = new WalletCardComponent(getContext());
        card.setDiamondOnCard(true);
        card.setProfileCard(fragment.getCurrentAccount(), user, profileCard);
        card.setCardOnClickListener(view -> {
            // Only the owner's card opens the QR alert, and not once the close animation has
            // started.
            if (isSelf && !dismissing) {
                WalletActivity.openWalletQRAlert(getContext(), fragment.getCurrentAccount(), fragment.getResourceProvider());
            }
        });
        card.setOnClickListener(view -> {});
        card.setAlpha(0);
        root.addView(card, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        // The stickers get the card view itself, and finishDismiss later disposes of them.
        stickers = new WalletGiftStickers(fragment, card, profileCard);
        root.addView(stickers, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The second blur bitmap from show() feeds the pill's background. The factory tracks each
        // linked view's position relative to root.
        buttonBlur = new BlurredBackgroundSourceBitmap();
        buttonBlurFactory = new BlurredBackgroundDrawableViewFactory(buttonBlur);
        buttonBlurFactory.setSourceRootView(new ViewPositionWatcher(root), root);

        sendPill = new ProfileActivity.Button2(getContext());
        final BlurredBackgroundDrawable sendPillBg = buttonBlurFactory.create(sendPill, new BlurredBackgroundColorProviderThemed(fragment.getResourceProvider(), Theme.key_windowBackgroundWhite));
        sendPillBg.setPadding(AndroidUtilities.dp(8));
        sendPillBg.setRadius(AndroidUtilities.dp(22));
        sendPill.setBackground(sendPillBg);
        ScaleStateListAnimator.apply(sendPill, 0.02f, 1.2f);
        final ButtonWithCounterView sendText = new ButtonWithCounterView(getContext(), fragment.getResourceProvider());
        sendText.setUseWrapContent(true);
        sendText.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        sendText.setRoundRadius(19);
        // The text follows the same priority as the click handler: own wallet, then send money,
        // then how it works.
        final String buttonText = LocaleController.getString(
            isSelf ? R.string.WalletOpenMyMoney :
                showSendMoney ? R.string.WalletSendMoney :
                    R.string.HowDoesItWork
        );
        if (!showSendMoney) {
            sendText.setText(buttonText, false);
        } else {
            // The leading "G" is only a placeholder for the span over index 0..1, which draws the
            // gram icon in white; the two spaces are the gap before the label.
            final SpannableStringBuilder ssb = new SpannableStringBuilder("G  ").append(buttonText);
            final ColoredImageSpan span = new ColoredImageSpan(R.drawable.mini_gram_24);
            span.setSize(AndroidUtilities.dp(20));
            span.setOverrideColor(0xffffffff);
            ssb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sendText.setText(ssb, false);
        }
        sendText.setStateListAnimator(null);
        sendPill.addView(sendText, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        sendPill.setContentDescription(buttonText);
        // Each branch queues its action and then dismisses, so the action runs only after the
        // close animation, in finishDismiss. A send-money tap with an empty card address does
        // nothing and leaves the dialog open.
        sendPill.setOnClickListener(view -> {
            if (dismissing) return;
            if (isSelf) {
                afterDismiss = () -> fragment.presentFragment(new WalletActivity());
            } else if (showHowItWorks) {
                afterDismiss = () -> {
                    WalletActivity.openWalletHowItWorksAlert(fragment.getContext(), fragment.getResourceProvider());
                };
            } else if (!showSendMoney || TextUtils.isEmpty(profileCard.address)) {
                return;
            } else {
                afterDismiss = () -> fragment.presentFragment(new WalletSendEnterAmount(fragment.getCurrentAccount(), profileCard.address));
            }
            dismiss();
        });
        sendPill.setAlpha(0);
        // Gone when showButton() is false; measure and layout also use showButton() to reserve or
        // skip the button area.
        sendPill.setVisibility(showButton() ? View.VISIBLE : View.GONE);
        root.addView(sendPill, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 60, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        publicNote = new TextView(getContext());
        publicNote.setTextSize(14);
        publicNote.setTypeface(AndroidUtilities.bold());
        publicNote.setGravity(Gravity.CENTER);
        // The extra spacing is 18dp minus the font's natural line height, giving lines about 18dp
        // apart.
        publicNote.setLineSpacing(AndroidUtilities.dp(18) - publicNote.getPaint().getFontMetricsInt(null), 1f);
        updateNoteColor();
        publicNote.setAlpha(0);
        if (isSelf) {
            publicNote.setText(LocaleController.getString(R.string.WalletPublicBalanceNote));
        } else if (user != null) {
            final String name = UserObject.getFirstName(user);
            // Zero is tested on the formatted balance, so a balance that formats to zero uses the
            // owns-no-grams text.
            final BigDecimal amount = new BigDecimal(GramWallet.formatGramsBalance(profileCard.balance, false));
            final String note =
                amount.signum() == 0 ?
                    LocaleController.formatString(R.string.WalletProfileOwnsNoGrams, name) :
                    LocaleController.formatString(
                        R.string.WalletProfileOwnsGrams,
                        name,
                        GramWallet.formatGramsWithUnit(WalletCardComponent.formatBalance(profileCard.balance).toString()).toString().replace(' ', (char) 160)
                    );
            publicNote.setText(HintView2.cutInFancyHalfText(note, publicNote.getPaint()));
        }
        // With no user, the note is hidden and noteHeight() returns 0, so the card can use that
        // space.
        publicNote.setVisibility(user == null ? View.GONE : View.VISIBLE);
        root.addView(publicNote, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Without a usable bitmap or laid-out root, the theme decides: white text on a dark theme,
     * black otherwise. Once the blur exists, the pixel under the note's centre decides instead,
     * with white text over dark pixels. The text is always drawn at 41% alpha.
     */
    private void updateNoteColor() {
        boolean bright = Theme.isCurrentThemeDark();
        if (blurBitmap != null && !blurBitmap.isRecycled() && root.getWidth() > 0 && root.getHeight() > 0) {
            final float centerX = (publicNote.getLeft() + publicNote.getRight()) / 2f;
            final float centerY = (publicNote.getTop() + publicNote.getBottom()) / 2f;
            // Root coordinates are scaled into bitmap pixels; Utilities.clamp takes the maximum
            // before the minimum. For example, root width 1080, bitmap width 270 and centreX 540
            // give x 135.
            final int x = Utilities.clamp((int) (centerX / root.getWidth() * blurBitmap.getWidth()), blurBitmap.getWidth() - 1, 0);
            final int y = Utilities.clamp((int) (centerY / root.getHeight() * blurBitmap.getHeight()), blurBitmap.getHeight() - 1, 0);
            bright = AndroidUtilities.computePerceivedBrightness(blurBitmap.getPixel(x, y)) < 0.5f;
        }
        publicNote.setTextColor(Theme.multAlpha(bright ? 0xffffffff : 0xff000000, 0.41f));
    }

    private int noteHeight() {
        // Adds a 12dp gap to the note's measured height while the note is visible.
        return publicNote.getVisibility() == View.VISIBLE ? AndroidUtilities.dp(12) + publicNote.getMeasuredHeight() : 0;
    }

    private boolean showButton() {
        return showSendMoney || showHowItWorks || isSelf;
    }

    private int safeTop() {
        // Taking the status bar height as a floor keeps the layout clear of it before the window
        // insets have arrived.
        return Math.max(insets.top, AndroidUtilities.statusBarHeight);
    }

    private void updateProgress() {
        // Keep the actual eject moving while the spring only finishes the landing.
        final float ejectSpringy = clamp01(progress / 0.4f);
        // Eject covers the first 40% of progress and lock covers 30% to 100%, so the two overlap
        // between 0.3 and 0.4. For example, progress 0.65 gives ejectSpringy 1 and rawLock 0.5.
        final float eject = CubicBezierInterpolator.EASE_OUT.getInterpolation(ejectSpringy);
        final float rawLock = clamp01((progress - 0.3f) / 0.7f);
        final float lock = CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(rawLock);
        // The spring only replaces lock for scale, position and rotation; pivot, clip and alphas
        // keep the plain eased value.
        final float lockSpringy = springy ? spring(rawLock) : lock;

        final float w = card.getWidth();
        final float h = card.getHeight();
        // The card starts turned -90°, so its height lines up with the button's width; the start
        // scale is their ratio, clamped to 0.2..1. For example, a 300px button and a 600px card
        // give 0.5.
        final float source = Math.max(0.2f, Math.min(1f, this.source.width() / Math.max(1f, h)));
        final float scale = AndroidUtilities.lerp(source, 1f, lockSpringy);

        // The anchor centre in root coordinates; it is the card's starting point and the clip
        // line.
        final float y0 = this.source.centerY() - rootLocation[1];
        final float x0 = this.source.centerX() - rootLocation[0];
        // The card's vertical extent while turned at start scale. Eject slides its centre from
        // half that extent above the button centre to half below it.
        final float logicalHeight = source * w;
        final float nativeStartY = y0 - logicalHeight / 2f;
        final float nativeEjectedY = nativeStartY + logicalHeight * eject;
        // Position, scale and rotation blend from the ejected state into the card's laid-out place
        // as lockSpringy goes to 1.
        final float centerX = AndroidUtilities.lerp(x0, card.getLeft() + w / 2f, lockSpringy);
        final float centerY = AndroidUtilities.lerp(nativeEjectedY, card.getTop() + h / 2f, lockSpringy);
        final float rotationZ = -90f * (1f - lockSpringy);
        final double angle = Math.toRadians(rotationZ);
        final float cosZ = (float) Math.cos(angle);
        final float sinZ = (float) Math.sin(angle);
        // The anchor centre's offset from the card centre is inverse-rotated and divided by scale
        // to find the matching point in card space. That point is the starting pivot, and it moves
        // to the card centre as lock rises.
        final float dx0 = x0 - centerX;
        final float dy0 = y0 - centerY;
        final float csx = (cosZ * dx0 + sinZ * dy0) / scale;
        final float csy = (-sinZ * dx0 + cosZ * dy0) / scale;
        final float startSnapPivotX = w / 2f + csx;
        final float startSnapPivotY = h / 2f + csy;
        final float pivotX = AndroidUtilities.lerp(startSnapPivotX, w / 2f, lock);
        final float pivotY = AndroidUtilities.lerp(startSnapPivotY, h / 2f, lock);
        final float dx = pivotX - w / 2f;
        final float dy = pivotY - h / 2f;
        final float cosZPivot = (float) Math.cos(Math.toRadians(rotationZ));
        final float sinZPivot = (float) Math.sin(Math.toRadians(rotationZ));
        // The pivot's offset from the centre, rotated and scaled as the view will draw it.
        // Subtracting the pivot and adding this offset in the translation keeps the card's drawn
        // centre at centerX/centerY whatever the pivot is.
        final float psx = (cosZPivot * dx - sinZPivot * dy) * scale;
        final float psy = (sinZPivot * dx + cosZPivot * dy) * scale;
        card.setPivotX(pivotX);
        card.setPivotY(pivotY);
        card.setScaleX(scale);
        card.setScaleY(scale);
        card.setRotation(rotationZ);
        card.setRotationX(35f * (1f - lockSpringy));
        card.setTranslationX(centerX - card.getLeft() - pivotX + psx);
        card.setTranslationY(centerY - card.getTop() - pivotY + psy);
        // The card appears all at once as soon as progress leaves 0; there is no fade.
        card.setAlpha(progress > 0 ? 1f : 0f);
        card.setUseGyroscope(gyroscope * lock);

        // The clip line starts at the anchor centre and rises to 0 as lock completes, so the card
        // appears to come out from under the button.
        clipTop = Math.max(0, y0 * (1f - lock));
        anchor.setEjectProgress(eject);
        blurView.setAlpha(progress);
        stickers.setAlpha(lock);
        sendPill.setAlpha(lock);
        publicNote.setAlpha(lock);
        publicNote.setTranslationY(-AndroidUtilities.dp(8) * (1f - lock));
        sendPill.setTranslationY(AndroidUtilities.dp(16) * (1f - lock));
        sendPill.setScaleX(AndroidUtilities.lerp(0.8f, 1f, lock));
        sendPill.setScaleY(AndroidUtilities.lerp(0.8f, 1f, lock));
        root.invalidate();
    }

    /**
     * Step response of a damped spring with mass 1, stiffness 100 and damping 15. That gives w =
     * 10, zeta = 0.75 and wd ≈ 6.61, so spring(0) = 0 and spring(1) ≈ 0.9993. It overshoots to
     * about 1.028 near t ≈ 0.47. Here t is normalised progress, not seconds. zeta must stay below
     * 1, or the square root for wd turns NaN.
     */
    private static float spring(float t) {
        final double mass = 1;
        final double stiffness = 100;
        final double damping = 15;
        final float w = (float) Math.sqrt(stiffness / mass);
        final float zeta = (float) (damping / (2 * Math.sqrt(stiffness * mass)));
        final float wd = w * (float) Math.sqrt(1 - zeta * zeta);
        final float envelope = (float) Math.exp(-zeta * w * t);
        return 1f - envelope * ((float) Math.cos(wd * t) + (zeta * w / wd) * (float) Math.sin(wd * t));
    }

    private static float clamp01(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // The window's own animation is turned off because the card animation serves as the
        // transition.
        window.setWindowAnimations(R.style.DialogNoAnimation);
        setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        final WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.height = -1;
        attributes.width = -1;
        attributes.gravity = Gravity.FILL;
        attributes.dimAmount = 0;
        // Clearing bit 2 (FLAG_DIM_BEHIND) and setting dimAmount to 0 leave the blur view as the
        // only backdrop.
        attributes.flags &= ~2;
        attributes.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setAttributes(attributes);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Content is laid out behind the status and navigation bars; the insets listener supplies
        // the real margins.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        AndroidUtilities.setLightNavigationBar(root, !Theme.isCurrentThemeDark());
        AndroidUtilities.setLightStatusBar(window, !Theme.isCurrentThemeDark());
    }

    @Override
    public void show() {
        // Returns without showing when the context can't host a window.
        if (!AndroidUtilities.isSafeToShow(getContext())) return;
        ScrimOptions.makeGlobalBlurBitmaps((bitmap, blurBitmap2) -> {
            // The bitmaps arrive later. If the dialog already closed by then, they are recycled
            // here because nothing else will hold them.
            if (closed || dismissing) {
                bitmap.recycle();
                blurBitmap2.recycle();
                return;
            }
            blurBitmap = bitmap;
            blurView.invalidate();
            updateNoteColor();
            buttonBlur.setBitmap(blurBitmap2);
            // Posted so the root has a layout before the blur scale is checked. The open animation
            // waits for the card's material too, and every step re-checks closed and dismissing.
            root.post(() -> {
                if (closed || dismissing) return;
                Blur3Utils.checkBitmapSourceMatrixScale(buttonBlur, root);
                buttonBlurFactory.invalidateAllLinkedViews();
                card.whenMaterialReady(() -> {
                    if (!closed && !dismissing) {
                        animateTo(1f);
                    }
                });
            });
        });
        // The window shows at once, transparent and with the card at alpha 0, while the bitmaps
        // are still being made.
        super.show();
        ViewCompat.requestApplyInsets(root);
    }

    private void animateTo(float target) {
        if (animator != null) animator.cancel();
        // opening is never reset, so any second open request is ignored. Cancelling first matters
        // because cancel() triggers the old listener's onAnimationEnd, which clears the card's
        // layer before the new hardware layer is set.
        if (target == 1f && opening) return;
        if (target == 1f) opening = true;
        springy = target == 1f;
        if (card.isUse2D()) card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Starts from the current progress, so a close during opening reverses from mid-flight,
        // still over 380ms.
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(target == 1f ? 650 : 380);
        // Linear on purpose, because updateProgress applies its own easing to each phase.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            updateProgress();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (card.isUse2D()) card.setLayerType(View.LAYER_TYPE_NONE, null);
                // Reaching 0 finishes the dismissal. Reaching 1 starts the tilt, but not if
                // dismiss() cancelled this run, since cancel also ends up here.
                if (target == 0f) {
                    finishDismiss();
                } else if (!dismissing) {
                    startGyroscope();
                }
            }
        });
        animator.start();
    }

    private void startGyroscope() {
        if (gyroscopeAnimator != null) gyroscopeAnimator.cancel();
        // Ramps from the current tilt value to 1 over 320ms, writing the field so updateProgress
        // can scale it by lock.
        gyroscopeAnimator = ValueAnimator.ofFloat(gyroscope, 1);
        gyroscopeAnimator.setDuration(320);
        gyroscopeAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT);
        gyroscopeAnimator.addUpdateListener(animation -> card.setUseGyroscope(gyroscope = (float) animation.getAnimatedValue()));
        gyroscopeAnimator.start();
    }

    @Override
    public void dismiss() {
        // Repeated calls, including taps during the close animation, are ignored.
        if (closed || dismissing) return;
        dismissing = true;
        if (gyroscopeAnimator != null) gyroscopeAnimator.cancel();
        // The pill is disabled so it cannot queue another afterDismiss during the close animation.
        sendPill.setEnabled(false);
        // If the card never appeared (progress 0) or the root is detached, there is nothing to
        // animate, so the dialog closes at once.
        if (root.isAttachedToWindow() && progress != 0) {
            animateTo(0f);
        } else {
            finishDismiss();
        }
    }

    private void finishDismiss() {
        // closed makes this run once, whether it is reached from the animation end or directly
        // from dismiss().
        if (closed) return;
        closed = true;
        card.setLayerType(View.LAYER_TYPE_NONE, null);
        // Puts the anchor's eject state back to 0, since updateProgress may have left it partway.
        anchor.setEjectProgress(0);
        super.dismiss();
        stickers.dispose();
        buttonBlur.setBitmap(null);
        blurBitmap = null;
        // The queued action is posted rather than run inline, so it executes after the window is
        // gone, and only while the fragment still has an activity.
        if (afterDismiss != null && fragment.getParentActivity() != null) {
            final Runnable r = afterDismiss;
            afterDismiss = null;
            AndroidUtilities.runOnUIThread(r);
        }
    }
}
