/*
 * Draws and animates a card for a gram transfer inside a host view. set() turns a transfer action
 * into the amount, address, link and comment texts, the ribbon colour and title, and the sending,
 * sent, failed or waiting-to-receive state; draw() then paints the gradient or gift backdrop, the
 * diamond, texts, loading stroke, ribbon and sending clock from those fields. Touch goes through
 * onTouchEvent, which first lets the diamond be grabbed and rotated, then handles card presses,
 * clicks and revealing a hidden comment. Springs and animators (landing, sent bounce, diamond
 * scale and return, receive) only write fields that draw reads, and each invalidates the view.
 * When enabled, an optional GL texture view is added to the host view to render the diamond and is
 * moved to match the card on every draw; the attach listener pauses it and resets all running
 * animations on detach.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.ColorUtils;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ButtonBounce;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LoadingDrawable;
import org.telegram.ui.Components.Premium.GLIcon.WalletDiamondTextureView;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Components.Text;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.spoilers.SpoilerEffect;
import org.telegram.ui.Gifts.GiftSheet;

public class WalletActionLayout {
	/**
	 * Shared tilt source; its x and y shift and rotate the gradient and add to the diamond's
	 * resting yaw and pitch.
	 */
	private final WalletCardMotion cardMotion;

	private final ButtonBounce bounce;
	private final View parentView;
	private final Theme.ResourcesProvider resourcesProvider;
	private final Drawable cardDrawable;
	private final RLottieDrawable gramDrawable;

	/**
	 * Set by set(); the touch and draw paths read its comment flags, so set() must run before draw
	 * or touch.
	 */
	private TLRPC.TL_messageActionGramTransfer action;

	private Text amountText;
	private Text commentText;
	private Text addressText;
	private Text peerLinkText;
	/**
	 * Spoiler effects for a hidden comment; old ones go to the pool below on each rebuild so
	 * SpoilerEffect.addSpoilers can reuse them.
	 */
	private final ArrayList<SpoilerEffect> commentSpoilers = new ArrayList<>();
	private final Stack<SpoilerEffect> commentSpoilersPool = new Stack<>();
	/**
	 * Becomes true once a tap reveals a comment that is still being prepared; set() clears it
	 * again.
	 */
	private boolean preparingCommentRevealed;
	private boolean out;

	private final RectF cardRect = new RectF();
	private final RectF loadingRect = new RectF();
	private final Path loadingPath = new Path();
	private final Path cardClip = new Path();
	private Runnable onClick;
	private boolean touchCaptured;
	/**
	 * Only incoming cards can wait; while true the ribbon stays hidden until playReceiveAnimation
	 * runs.
	 */
	private boolean waitingForReceive;
	private Runnable onReceiveAnimationEnd;
	private ValueAnimator receiveAnimator;
	private final WalletSendParticles sentParticles = new WalletSendParticles();
	private final Rect diamondBounds = new Rect();
	/**
	 * Id of the pointer dragging the diamond, or -1 when no drag is in progress.
	 */
	private int diamondPointer = -1;
	private boolean gramAnimationStarted;
	private float landingPress;
	private SpringAnimation landingSpring;
	private float diamondScale = 1f;
	private SpringAnimation diamondSpring;
	private SpringAnimation sentSpring;
	private LoadingDrawable loadingDrawable;
	private final Paint ribbonHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Ribbon colour crossfade: draw blends from the old colour to the new one; a target of 0 means
	 * no colour has been set yet.
	 */
	private int ribbonColorFrom, ribbonColorTo, ribbonColorCurrent;
	/**
	 * True while the last set() call had an outgoing card in the sending status; drives the spin
	 * goal, the gradient rotation and the clock.
	 */
	private boolean wasSending;
	private final Paint sendingClockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long sendingClockStarted;
	/**
	 * Timestamp of the last gradient rotation step; 0 stops the rotation from advancing.
	 */
	private long sendingGradientUpdated;
	private boolean highlightShimmerDisappearing;

	private float sendingGradientRotation;
	/**
	 * Start time of a highlight shimmer, or 0 when no shimmer is running.
	 */
	private long highlightShimmerStarted;
	private float diamondPitch, diamondYaw;
	private float diamondX, diamondY;
	private boolean diamondReturning;
	/**
	 * Extra diamond spin state added to the clock-based base yaw; integrated lazily in
	 * getDiamondRestingYaw.
	 */
	private float spinOffset, spinSpeed;
	private long spinUpdated;
	/**
	 * Spin momentum from a send or receive flick, which decays over time; sentScale is the card
	 * scale driven by the sent-bounce spring.
	 */
	private float sentSpinMomentum, sentScale = 1f;
	/**
	 * Set while the ribbon is still revealing, so the highlight sweep starts only after the reveal
	 * has finished.
	 */
	private boolean ribbonHighlightPending;
	private long ribbonHighlightStarted;
	private final AnimatedFloat sendingClockReveal;
	private final AnimatedFloat ribbonRevealAnimation;
	private final AnimatedFloat ribbonColorAnimation;
	private final Path ribbonInnerStrokePath = new Path();
	private final Paint ribbonInnerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GiftSheet.RibbonDrawable ribbon;
	private WalletDiamondTextureView diamondSurface;
	private boolean surfaceEnabled;
	private boolean surfaceFailed;
	/**
	 * Offset of this card within the host view, added when placing the diamond surface.
	 */
	private float surfaceOriginX, surfaceOriginY;
	private ValueAnimator diamondReturn;
	/**
	 * While true, the diamond is hidden on the card (both the surface and the fallback animation),
	 * as is the sending clock.
	 */
	private boolean diamondHeldForFlight;
	private final Matrix backdropShaderMatrix = new Matrix();
	/**
	 * Changed on every draw to the blended name colour; the span below reads it at draw time, so
	 * the unit text follows the backdrop without being rebuilt.
	 */
	private int textColor = 0xFF5DE3FF;
	private final CharacterStyle unitColorSpan = new CharacterStyle() {
		@Override
		public void updateDrawState(TextPaint textPaint) {
			textPaint.setColor(textColor);
		}
	};
	/**
	 * observingAccount is the account whose NotificationCenter currently holds the user info
	 * observer, or -1 when none does.
	 */
	private int cardAccount = -1, observingAccount = -1;
	private long cardUserId;
	private boolean spoilersSuppressed;
	private final Paint cardBackdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint cardBackdropFromPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final AnimatedFloat cardBackdropAnimation;
	/**
	 * cardBackdrop is the current gift backdrop and cardBackdropFrom is the one being faded out;
	 * null means the default gradient drawable.
	 */
	private TL_stars.starGiftAttributeBackdrop cardBackdrop;
	private TL_stars.starGiftAttributeBackdrop cardBackdropFrom;

	/**
	 * Builds the drawables, paints and animated values once; per-message content comes later from
	 * set().
	 */
	public WalletActionLayout(View parentView, Theme.ResourcesProvider resourcesProvider) {
		this.parentView = parentView;
		this.resourcesProvider = resourcesProvider;
		// mutate() keeps the bounds set in draw from leaking into other users of the same resource
		// drawable.
		cardDrawable = parentView.getResources().getDrawable(R.drawable.wallet_action_card_gradient).mutate();
		cardMotion = WalletCardMotion.get(parentView.getContext());

		gramDrawable = new RLottieDrawable(R.raw.wallet_diamond_white, dp(42), dp(42), false, null);
		gramDrawable.setMasterParent(parentView);
		gramDrawable.setAutoRepeat(0);

		// On detach every running animation is reset, the diamond surface is paused and the
		// observer is unregistered, so a recycled view starts clean; on attach the surface resumes
		// only if it is enabled and has not failed.
		parentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (diamondSurface != null) diamondSurface.setPaused(!surfaceEnabled || surfaceFailed);
				updateUserInfoObserver();
			}
			@Override
			public void onViewDetachedFromWindow(View v) {
				finishReceiveAnimation();
				resetRibbonHighlight();
				resetDiamond();
				resetSentBounce();
				resetLanding();
				cardMotion.detach(parentView);
				updateUserInfoObserver();
				if (diamondSurface != null) diamondSurface.setPaused(true);
				gramDrawable.stop();
				gramAnimationStarted = false;
			}
		});

		sendingClockPaint.setColor(0xFF66E6FF);
		sendingClockPaint.setStyle(Paint.Style.STROKE);
		sendingClockPaint.setStrokeWidth(AndroidUtilities.dpf2(1f));
		// Starts at 1 so the clock is visible at once, and fades in over 180ms after a flight hold
		// ends.
		sendingClockReveal = new AnimatedFloat(1f, () -> parentView.invalidate(), 0L, 180L, CubicBezierInterpolator.EASE_OUT_QUINT);
		ribbonRevealAnimation = new AnimatedFloat(() -> parentView.invalidate(), 0L, 320L, CubicBezierInterpolator.EASE_OUT_QUINT);
		ribbonColorAnimation = new AnimatedFloat(() -> parentView.invalidate(), 0L, 320L, CubicBezierInterpolator.EASE_OUT_QUINT);
		// The ribbon animates its own text, so its invalidations must also redraw the host view.
		ribbon = new GiftSheet.RibbonDrawable(parentView, 1f) {
			@Override
			public void invalidateSelf() {
				super.invalidateSelf();
				parentView.invalidate();
			}
		};
		ribbon.setTextColor(Color.WHITE);
		// Outline of the ribbon at scale 1, used both to clip and to stroke the green inner border
		// and the highlight sweep.
		GiftSheet.RibbonDrawable.fillRibbonPath(ribbonInnerStrokePath, 1f, false);
		ribbonInnerStrokePaint.setStyle(Paint.Style.STROKE);
		ribbonInnerStrokePaint.setStrokeWidth(AndroidUtilities.dpf2(4f));
		ribbonInnerStrokePaint.setPathEffect(new CornerPathEffect(dp(2.33f)));
		ribbonInnerStrokePaint.setShader(new LinearGradient(0, 0, dp(48), dp(48), new int[]{0x00FFFFFF, Theme.multAlpha(0xFFFFFFFF, .35f), 0x00FFFFFF}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));

		ribbonHighlightPaint.setShader(new LinearGradient(-dp(10), 0, dp(10), 0, new int[]{0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
		bounce = new ButtonBounce(parentView);
		// Press scaling changes the card's size, so the parent is redrawn as well.
		bounce.setAdditionalInvalidate(this::invalidateCardBackground);
		cardBackdropAnimation = new AnimatedFloat(1f, () -> parentView.invalidate(), 0L, 400L, CubicBezierInterpolator.EASE_OUT_QUINT);
	}

	/**
	 * The observer is registered only while attached and with a nonzero user id; a change first
	 * removes the registration from the old account, then adds it for the new one.
	 */
	private void updateUserInfoObserver() {
		int account = parentView.isAttachedToWindow() && cardUserId != 0 ? cardAccount : -1;
		if (account != observingAccount) {
			if (observingAccount >= 0)
				NotificationCenter.getInstance(observingAccount).removeObserver(userInfoObserver, NotificationCenter.userInfoDidLoad);
			if ((observingAccount = account) >= 0)
				NotificationCenter.getInstance(account).addObserver(userInfoObserver, NotificationCenter.userInfoDidLoad);
		}
	}

	/**
	 * Accepts only user info for the card's own user on the card's account, and then crossfades to
	 * that user's backdrop.
	 */
	private final NotificationCenter.NotificationCenterDelegate userInfoObserver = (id, account, args) -> {
		if (id == NotificationCenter.userInfoDidLoad && account == cardAccount && cardUserId != 0 && args.length > 1 && args[0] instanceof Long id0 && id0 == cardUserId) {
			setCardBackdrop(getCardBackdrop((TLRPC.UserFull) args[1]), true);
		}
	};

	/**
	 * Returns the first backdrop attribute of the wallet card's background gift, or null if any
	 * link in the chain is missing.
	 */
	private static TL_stars.starGiftAttributeBackdrop getCardBackdrop(TLRPC.UserFull userFull) {
		if (userFull == null || userFull.wallet_card == null || userFull.wallet_card.bg_nft_item == null || userFull.wallet_card.bg_nft_item.gift == null || userFull.wallet_card.bg_nft_item.gift.attributes == null) return null;
		for (TL_stars.StarGiftAttribute attribute : userFull.wallet_card.bg_nft_item.gift.attributes) if (attribute instanceof TL_stars.starGiftAttributeBackdrop backdrop) return backdrop;
		return null;
	}

	/**
	 * Two nulls count as equal and a single null never does; otherwise only the four colours are
	 * compared, so new objects with equal colours don't restart the fade.
	 */
	private static boolean sameBackdrop(TL_stars.starGiftAttributeBackdrop a, TL_stars.starGiftAttributeBackdrop b) {
		return a == null || b == null ? a == b : a.center_color == b.center_color && a.edge_color == b.edge_color && a.pattern_color == b.pattern_color && a.text_color == b.text_color;
	}

	/**
	 * For an equal backdrop, a non-animated call only ends a fade that is still running. A changed
	 * backdrop either keeps the old shader as the "from" paint and restarts progress at 0 for a
	 * crossfade, or jumps straight to the new one.
	 */
	private void setCardBackdrop(TL_stars.starGiftAttributeBackdrop backdrop, boolean animated) {
		if (sameBackdrop(cardBackdrop, backdrop)) {
			if (!animated && cardBackdropAnimation.get() < 1f) {
				cardBackdropFrom = null;
				cardBackdropFromPaint.setShader(null);
				cardBackdropAnimation.force(1f);
			}
			return;
		}
		if (animated) {
			cardBackdropFrom = cardBackdrop;
			cardBackdropFromPaint.setShader(cardBackdropPaint.getShader());
			cardBackdropAnimation.force(0f);
		} else {
			cardBackdropFrom = null;
			cardBackdropFromPaint.setShader(null);
			cardBackdropAnimation.force(1f);
		}
		cardBackdrop = backdrop;
		cardBackdropPaint.setShader(backdrop == null ? null : createBackdropShader(backdrop));
		invalidateCard();
	}

	/**
	 * Makes a four-quarter sweep that alternates two tinted colours. Low-performance devices use
	 * the sweep as it is; other devices render it into a 96px bitmap centred at 48,48, stack-blur
	 * it with radius 16 and use the result as a clamped bitmap shader.
	 */
	private static Shader createBackdropShader(TL_stars.starGiftAttributeBackdrop backdrop) {
		int c0 = WalletGiftPalette.surface(0xFF088FEE, backdrop.center_color, backdrop.edge_color);
		int c1 = WalletGiftPalette.surface(0xFF16ABF9, backdrop.center_color, backdrop.edge_color);
		SweepGradient sweep = new SweepGradient(0, 0, new int[]{c0, c1, c0, c1, c0}, new float[]{0, 0.25f, 0.5f, 0.75f, 1});
		if (SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_LOW) return sweep;
		Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setShader(sweep);
		canvas.translate(48, 48);
		canvas.drawPaint(paint);
		Utilities.stackBlurBitmap(bitmap, 16);
		return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	}

	/**
	 * The canvas origin is the card centre. A bitmap shader is moved by -48 and scaled by
	 * radius*2/96 so the 96px bitmap fills the square; for example, a radius of 120 gives a scale
	 * of 2.5 and the bitmap covers -120..120. A sweep shader is already centred on the origin.
	 */
	private void drawBackdrop(Canvas canvas, float radius, Paint paint) {
		Shader shader = paint.getShader();
		if (shader instanceof BitmapShader) {
			backdropShaderMatrix.setTranslate(-48, -48);
			backdropShaderMatrix.postScale(radius * 2 / 96, radius * 2 / 96);
			shader.setLocalMatrix(backdropShaderMatrix);
		}
		canvas.drawRect(-radius, -radius, radius, radius, paint);
	}

	private static int getNameColor(TL_stars.starGiftAttributeBackdrop backdrop) {
		// ORing in 0xFF000000 forces the backdrop text colour to be opaque.
		return backdrop == null ? 0xFF5DE3FF : 0xFF000000 | backdrop.text_color;
	}

	private static int getCardNumberColor(TL_stars.starGiftAttributeBackdrop backdrop) {
		return backdrop == null ? 0xFF0145D0 : WalletGiftPalette.cardNumberColor(backdrop.pattern_color, backdrop.edge_color);
	}

	/**
	 * Rebuilds the card for a message. When wasSending is passed, all running animations are reset
	 * first, so the sent transition below cannot fire from a stale state.
	 */
	public void set(boolean out, TLRPC.TL_messageActionGramTransfer action, String peerLink, int status, boolean wasSending, boolean waitingForReceive) {
		if (wasSending) {
			finishReceiveAnimation();
			resetRibbonHighlight();
			this.wasSending = false;
			resetDiamond();
			resetSentBounce();
			resetLanding();
			sendingGradientRotation = 0;
			sendingGradientUpdated = 0;
			gramDrawable.stop();
			gramAnimationStarted = false;
		}
		this.out = out;
		this.action = action;
		// Only incoming cards wait for receive; they start with the ribbon hidden.
		this.waitingForReceive = !out && waitingForReceive;
		if (this.waitingForReceive) forceRibbonReveal(0);
		else if (wasSending) forceRibbonReveal(1);
		this.preparingCommentRevealed = false;

		// For outgoing cards, status 1 means sending and 2 means failed; any other status is
		// treated as sent.
		final boolean failed = out && status == 2;
		final boolean sending = out && status == 1;

		// This is the step from sending to sent, using the field kept from the previous call.
		// Calling getDiamondRestingYaw first brings the spin integration up to now, so the new
		// momentum is not credited with time that passed before it.
		if (this.wasSending && out && status == 0) {
			animateSentBounce();
			getDiamondRestingYaw();
			sentSpinMomentum = 18f;
			sentParticles.sent(0, 0);
			parentView.invalidate();
		}
		if (sending) {
			// The clock is timed only from the first sending call, so repeated set() calls while
			// sending don't reset its hands.
			if (!this.wasSending) sendingClockStarted = SystemClock.elapsedRealtime();
			forceRibbonReveal(0);
		} else if (failed) {
			forceRibbonReveal(1);
		}
		// The rotation gained so far is folded in before wasSending changes, so the gradient keeps
		// its angle when sending stops.
		updateSendingGradient();
		this.wasSending = sending;
		sendingGradientUpdated = sending ? SystemClock.elapsedRealtime() : 0;
		// While sending, the loading stroke is restarted if it was fading or gone, using cycle
		// duration 0 instead of the 600 used by the highlight shimmer.
		if (sending) {
			ensureLoadingDrawable();
			loadingDrawable.setSingleCycleDuration(0);
			if (loadingDrawable.isDisappearing() || loadingDrawable.isDisappeared()) {
				loadingDrawable.reset();
				loadingDrawable.resetDisappear();
			}
			parentView.invalidate();
		} else if (loadingDrawable != null && highlightShimmerStarted == 0 && !loadingDrawable.isDisappearing() && !loadingDrawable.isDisappeared()) {
			loadingDrawable.disappear();
			parentView.invalidate();
		}
		final int color =
			failed ? Theme.getColor(Theme.key_text_RedBold, resourcesProvider) :
			out ? 0xFF15BE00 :
			0xFF4BB9FE;
		// The first call sets the colour without animation; later changes fade from the currently
		// shown blend, so an interrupted fade does not jump.
		if (ribbonColorTo == 0) ribbonColorTo = ribbonColorCurrent = ribbonColorFrom = color;
		else if (color != ribbonColorTo) {
			ribbonColorFrom = ribbonColorCurrent;
			ribbonColorTo = color;
			ribbonColorAnimation.force(0);
			parentView.invalidate();
		}

		String title =
			failed ? LocaleController.getString(R.string.WalletTransferStatusFailed) :
			out ? LocaleController.getString(R.string.WalletTransferStatusSent) :
			LocaleController.getString(R.string.WalletTransferStatusReceived);

		// While sending the title is set directly; in other states the ribbon animates the text
		// change.
		if (sending) ribbon.setText(10, title, true);
		else ribbon.setTextAnimated(10, title, true);

		// The formatter's size spans are dropped and a sign is added; then everything from the
		// decimal point onward is shrunk to 0.75, so for "+1.50" only ".50" is smaller.
		SpannableStringBuilder amountString = GramWallet.formatGramsScaled(Math.abs(action.amount), 0.75f);
		for (RelativeSizeSpan span : amountString.getSpans(0, amountString.length(), RelativeSizeSpan.class)) amountString.removeSpan(span);
		amountString.insert(0, out ? "–" : "+");
		int gramsIndex = amountString.toString().indexOf('.');
		if (gramsIndex >= 0) amountString.setSpan(new RelativeSizeSpan(0.75f), gramsIndex, amountString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A marker span tracks where the number ends up after the unit is added around it. The
		// text before and after the marker gets the unit colour; getSpanStart and getSpanEnd
		// return -1 if the marker was lost, which the checks below rule out.
		Object amountSpan = new Object();
		amountString.setSpan(amountSpan, 0, amountString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		amountString = new SpannableStringBuilder(GramWallet.formatGramsWithUnit(amountString));
		int amountStart = amountString.getSpanStart(amountSpan), amountEnd = amountString.getSpanEnd(amountSpan);
		amountString.removeSpan(amountSpan);
		// CharacterStyle.wrap gives a distinct span object each time; setting the same object a
		// second time would just move it.
		if (amountStart > 0) amountString.setSpan(CharacterStyle.wrap(unitColorSpan), 0, amountStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (amountEnd >= 0 && amountEnd < amountString.length()) amountString.setSpan(CharacterStyle.wrap(unitColorSpan), amountEnd, amountString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		amountText = new Text(amountString, 16, AndroidUtilities.bold());

		// Locale.US keeps the uppercasing free of locale-specific case rules; the formatted
		// address wraps onto at most two lines.
		String formattedAddress = WalletCardComponent.formatCardAddress(WalletCardComponent.formatAddress(action.peer_address.toUpperCase(Locale.US)));
		addressText = new Text("", 9.3f, AndroidUtilities.getTypeface("fonts/rmono.ttf")).multiline(2);
		addressText.setText(formattedAddress);

		if (TextUtils.isEmpty(peerLink)) peerLinkText = null;
		else {
			peerLinkText = new Text("", 10, Typeface.create(AndroidUtilities.getTypeface("fonts/rmono.ttf"), Typeface.BOLD));
			// The peer link is flattened to one line and ellipsized to the card width minus 24dp.
			peerLinkText.setText(TextUtils.ellipsize(AndroidUtilities.replaceNewLines(peerLink.toUpperCase(Locale.US)), peerLinkText.paint, getWidth() - dp(24), TextUtils.TruncateAt.END));
		}

		// Existing spoiler effects are returned to the pool before any new ones are made.
		commentSpoilersPool.addAll(commentSpoilers);
		commentSpoilers.clear();
		if (TextUtils.isEmpty(action.comment)) commentText = null;
		else {
			commentText = new Text("", 12).multiline(Integer.MAX_VALUE).align(Layout.Alignment.ALIGN_CENTER).setMaxWidth(dp(184));
			// An encrypted or still-preparing comment is laid out as 25 placeholder characters
			// under a spoiler style, so its real text is never drawn; spoiler effects are built
			// from that layout and get the current suppression setting.
			if ((action.comment_encrypted || action.comment_encrypted_preparing) && !preparingCommentRevealed) {
				SpannableStringBuilder encrypted = new SpannableStringBuilder(StringRepeat.repeat("a", 25));
				TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun();
				run.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
				encrypted.setSpan(new TextStyleSpan(run), 0, encrypted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				commentText.setText(encrypted);
				SpoilerEffect.addSpoilers(parentView, commentText.getLayout(), commentSpoilersPool, commentSpoilers);
				setSpoilersSuppressed(spoilersSuppressed);
			} else {
				commentText.setText(Emoji.replaceEmoji(action.comment, commentText.paint.getFontMetricsInt(), false));
			}
		}
	}

	public int getWidth() {
		return dp(206);
	}
	public int getHeight() {
		// The card takes up 140dp; a comment is drawn from 143dp down, and its height is added to
		// a 150dp base.
		return commentText == null ? dp(140) : dp(150) + (int) Math.ceil(commentText.getHeight());
	}
	/**
	 * Press scale times bounce scale; a landing press widens X by 1.2% and squashes Y by 4% per
	 * unit, so a landingPress of 0.5 gives x*1.006, y*0.98 and a 2dp downward shift.
	 */
	private float getCardScaleX() {
		return bounce.getScale(.025f) * sentScale * (1f + landingPress * .012f);
	}
	private float getCardScaleY() {
		return bounce.getScale(.025f) * sentScale * (1f - landingPress * .04f);
	}
	private float getCardOffsetY() {
		return dp(4) * landingPress;
	}

	/**
	 * Shifts first, then scales around the card centre (x + width/2, y + 70dp); the host can use
	 * this to match its own drawing to the card.
	 */
	public void applyCardTransform(Canvas canvas, float x, float y) {
		canvas.translate(0, getCardOffsetY());
		canvas.scale(getCardScaleX(), getCardScaleY(), x + getWidth() / 2f, y + dp(70));
	}

	private void invalidateCardBackground() {
		if (parentView.getParent() instanceof View) ((View) parentView.getParent()).invalidate();
	}
	private void invalidateCard() {
		parentView.invalidate();
		invalidateCardBackground();
	}

	/**
	 * Everything is drawn under the card transform. The scale and offset are kept in locals
	 * because the diamond surface is a separate view and must be given the same transform by hand.
	 */
	public void draw(Canvas canvas) {
		canvas.save();
		float transformScaleX = getCardScaleX();
		float transformScaleY = getCardScaleY();
		float transformOffsetY = getCardOffsetY();
		applyCardTransform(canvas, 0, 0);

		float pad = dp(4);
		cardRect.set(pad, pad, getWidth() - pad, dp(140) - pad);
		// Tells the tilt source that the card was drawn, but only when the card is not culled.
		if (!canvas.quickReject(cardRect, Canvas.EdgeType.AA)) cardMotion.drawn(parentView);
		cardClip.rewind();
		cardClip.addRoundRect(cardRect, dp(16), dp(16), Path.Direction.CW);

		canvas.save();
		canvas.clipPath(cardClip);
		canvas.translate(
			cardRect.centerX() + dp(10) * cardMotion.x,
			cardRect.centerY() + dp(8) * cardMotion.y
		);
		// Advances the sending rotation to the current time before it is used for the rotation
		// below.
		updateSendingGradient();
		canvas.rotate(cardMotion.x * 14f + cardMotion.y * 6f + sendingGradientRotation);

		// Half the card diagonal plus 16dp, so the rotated square covers the rounded card at any
		// angle.
		float radius = (float) Math.hypot(cardRect.width(), cardRect.height()) / 2f + dp(16);
		int drawableWidth = Math.max(1, cardDrawable.getIntrinsicWidth());
		int drawableHeight = Math.max(1, cardDrawable.getIntrinsicHeight());
		// Scales the drawable so its shorter side reaches the radius, keeping its aspect ratio.
		float gradientScale = radius / Math.min(drawableWidth, drawableHeight);
		int backdropWidth = (int) Math.ceil(drawableWidth * gradientScale);
		int backdropHeight = (int) Math.ceil(drawableHeight * gradientScale);
		float backdropProgress = cardBackdropAnimation.set(1);
		boolean transitioning = cardBackdropFrom != null && backdropProgress < 1f;
		// The default gradient is drawn when there is no backdrop, or when the first backdrop
		// fades in with nothing to fade from, so the new backdrop fades in over it.
		if (cardBackdrop == null || backdropProgress < 1f && !transitioning) {
			cardDrawable.setBounds(-backdropWidth, -backdropHeight, backdropWidth, backdropHeight);
			cardDrawable.draw(canvas);
		}
		if (transitioning) {
			// When fading back to no backdrop, the old one fades out over the default gradient;
			// otherwise it stays opaque under the new one while that one fades in.
			cardBackdropFromPaint.setAlpha(cardBackdrop == null ? Math.round((1f - backdropProgress) * 255) : 255);
			drawBackdrop(canvas, radius, cardBackdropFromPaint);
		}
		if (cardBackdrop != null) {
			cardBackdropPaint.setAlpha(Math.round(255 * backdropProgress));
			drawBackdrop(canvas, radius, cardBackdropPaint);
		}
		textColor = backdropProgress >= 1f ? getNameColor(cardBackdrop)
			: ColorUtils.blendARGB(getNameColor(cardBackdropFrom), getNameColor(cardBackdrop), backdropProgress);
		canvas.restore();

		int gramSize = dp(42);
		int gramLeft = Math.round(cardRect.centerX() - gramSize / 2f);
		float gramTop0 = cardRect.top + dp(8);
		// The diamond moves from 8dp below the card top toward the vertical centre as diamondScale
		// goes from 1 to 3; a scale of 2 puts it halfway.
		int gramTop = Math.round(gramTop0 + (cardRect.centerY() - gramSize / 2f - gramTop0) * Math.max(0f, Math.min(1f, (diamondScale - 1f) / 2f)));
		gramDrawable.setBounds(gramLeft, gramTop, gramLeft + gramSize, gramTop + gramSize);
		// A culled diamond does not start the fallback animation.
		boolean gramCulled = canvas.quickReject(gramLeft, gramTop, gramLeft + gramSize, gramTop + gramSize, Canvas.EdgeType.AA);
		diamondBounds.set(gramDrawable.getBounds());
		// Send particles are drawn around the diamond centre and clipped to the card, and keep
		// requesting frames while active.
		if (sentParticles.isActive()) {
			canvas.save();
			canvas.clipPath(cardClip);
			canvas.translate(diamondBounds.exactCenterX(), diamondBounds.exactCenterY());
			sentParticles.draw(canvas);
			canvas.restore();
			parentView.postInvalidateOnAnimation();
		}
		updateDiamondPose();
		if (diamondSurface != null) {
			// The surface is not under the canvas transform, so the diamond centre is scaled about
			// the same pivot (width/2, 70dp), offset, and moved by the card's origin in the host.
			float surfaceX = getWidth() / 2f + (diamondBounds.exactCenterX() - getWidth() / 2f) * transformScaleX;
			float surfaceY = transformOffsetY + dp(70) + (diamondBounds.exactCenterY() - dp(70)) * transformScaleY;
			diamondSurface.setTranslationX(surfaceOriginX + surfaceX - gramSize / 2f);
			diamondSurface.setTranslationY(surfaceOriginY + surfaceY - gramSize / 2f);
			diamondSurface.setScaleX(transformScaleX * diamondScale);
			diamondSurface.setScaleY(transformScaleY * diamondScale);
		}
		// Once the GL surface is ready, the fallback animation stops; otherwise it starts once
		// from frame 0 when it becomes visible.
		boolean surfaceReady = !gramCulled && diamondSurface != null && diamondSurface.isReady();
		if (surfaceReady) {
			gramDrawable.stop();
			gramAnimationStarted = false;
		} else if (!gramAnimationStarted && !gramCulled) {
			gramAnimationStarted = true;
			gramDrawable.setProgress(0);
			gramDrawable.start();
		}
		if (!surfaceReady && !diamondHeldForFlight) gramDrawable.draw(canvas);
		if (amountText != null) {
			float amountTextWidth = amountText.getWidth(), amountMaxWidth = cardRect.width() - dp(16);
			// The amount is only ever shrunk, to fit the card width minus 16dp; a 200px text with
			// a 182px limit is drawn at 0.91.
			float amountScale = Math.min(1f, amountTextWidth > amountMaxWidth ? amountMaxWidth / amountTextWidth : 1f);
			float amountY = cardRect.top + dp(55) + amountText.getHeight() / 2f;
			canvas.save();
			canvas.scale(amountScale, amountScale, cardRect.centerX(), amountY);
			amountText.draw(canvas, cardRect.centerX() - amountTextWidth / 2f, amountY, 0xFFFFFFFF, 1f);
			canvas.restore();
		}
		if (addressText != null) {
			float addressX = (getWidth() - addressText.getWidth()) / 2f;
			float addressY = cardRect.bottom - dp(7) - addressText.getHeight();
			if (peerLinkText != null) peerLinkText.draw(canvas, (getWidth() - peerLinkText.getWidth()) / 2f, addressY - dp(4) - peerLinkText.getHeight() / 2f, textColor, 1f);
			// A faint copy is drawn 1dp lower, and the real address is drawn on top in the
			// backdrop-blended number colour.
			addressText.draw(canvas, addressX, addressY + dp(1), 0x0FFFFFFF, 1f);

			int addressColor = backdropProgress >= 1f ? getCardNumberColor(cardBackdrop) : ColorUtils.blendARGB(getCardNumberColor(cardBackdropFrom), getCardNumberColor(cardBackdrop), backdropProgress);
			addressText.draw(canvas, addressX, addressY, addressColor, 1f);
		}
		if (loadingDrawable != null && !loadingDrawable.isDisappeared()) {
			// A highlight shimmer (not the sending stroke) starts disappearing 600ms after it
			// began.
			if (highlightShimmerStarted != 0 && !wasSending && !highlightShimmerDisappearing &&
				SystemClock.elapsedRealtime() - highlightShimmerStarted >= 600) {
				loadingDrawable.disappear();
				highlightShimmerDisappearing = true;
			}
			// The path is inset by half the stroke width so the stroke stays inside the rounded
			// card edge; the drawable reads this path through usePath.
			float inset = loadingDrawable.strokePaint.getStrokeWidth() / 2f;
			loadingRect.set(cardRect);
			loadingRect.inset(inset, inset);
			float radius16 = Math.max(0f, dp(16) - inset);
			loadingPath.rewind();
			loadingPath.addRoundRect(loadingRect, radius16, radius16, Path.Direction.CW);
			loadingDrawable.setBounds(cardRect);
			loadingDrawable.draw(canvas);
			// Once a shimmer has fully disappeared, another animateHighlight call may start a new
			// one.
			if (highlightShimmerStarted != 0 && loadingDrawable.isDisappeared()) {
				highlightShimmerStarted = 0;
			}
		}
		// For the first 1000ms of a receive animation, the ribbon stays hidden and its reveal
		// target stays 0.
		boolean receiveRunning = receiveAnimator != null && receiveAnimator.getCurrentPlayTime() < 1000L;
		float revealProgress = ribbonRevealAnimation.set(!wasSending && !waitingForReceive && !receiveRunning ? 1f : 0f);
		if (!wasSending && !waitingForReceive && !receiveRunning)
			drawRibbon(canvas, revealProgress);
		// The clock fades with its own reveal and also fades out as the ribbon fades in.
		float sendingClockProgress = sendingClockReveal.set(!diamondHeldForFlight);
		if (out && !diamondHeldForFlight && revealProgress < 1f && sendingClockProgress > 0f)
			drawSendingClock(canvas, sendingClockProgress * (1f - revealProgress));
		// A hidden comment draws only its spoiler particles, at the same position the text would
		// have.
		if (commentText != null) {
			if ((action.comment_encrypted || action.comment_encrypted_preparing) && !preparingCommentRevealed) {
				canvas.save();
				canvas.translate((getWidth() - commentText.getWidth()) / 2f, dp(143));
				for (SpoilerEffect spoiler : commentSpoilers) {
					spoiler.setColor(0xFFFFFFFF);
					spoiler.draw(canvas);
				}
				canvas.restore();
			} else {
				commentText.draw(canvas, (getWidth() - commentText.getWidth()) / 2f, dp(143), 0xFFFFFFFF, 1f);
			}
		}
		canvas.restore();
	}

	/**
	 * Starts only while waiting and not already running; it returns whether it started. The
	 * gradient turns 240° over 2400ms from its current angle, so 100° ends at 340°.
	 */
	public boolean playReceiveAnimation(Runnable onEnd) {
		if (this.waitingForReceive && this.receiveAnimator == null) {
			this.waitingForReceive = false;
			this.onReceiveAnimationEnd = onEnd;
			forceRibbonReveal(0);
			animateSentBounce();
			getDiamondRestingYaw();
			sentSpinMomentum = 18f;
			sentParticles.sent(0, 0);
			gramDrawable.setProgress(0);
			gramDrawable.start();
			gramAnimationStarted = true;
			final float initialRotation = sendingGradientRotation;
			ValueAnimator animator = receiveAnimator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(2400);
			animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
			animator.addUpdateListener(anim -> {
				sendingGradientRotation = (initialRotation + (float) anim.getAnimatedValue() * 240f) % 360f;
				parentView.invalidate();
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					finishReceiveAnimation();
				}
			});
			animator.start();
			parentView.invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Listeners are removed before cancel so cancelling does not call back into this method. A
	 * reveal still in progress is forced to its end without the highlight sweep, and the callback
	 * is posted to the UI thread rather than run inline.
	 */
	private void finishReceiveAnimation() {
		if (receiveAnimator != null) {
			final ValueAnimator animator = receiveAnimator;
			receiveAnimator = null;
			animator.removeAllListeners();
			animator.cancel();
			if (ribbonRevealAnimation.isInProgress()) resetRibbonHighlight();
			ribbonRevealAnimation.force(1);
			sentSpinMomentum = 0;
			sentParticles.clear();
			final Runnable onEnd = onReceiveAnimationEnd;
			onReceiveAnimationEnd = null;
			parentView.invalidate();
			if (onEnd != null)
				AndroidUtilities.runOnUIThread(onEnd, 1);
		}
	}

	/**
	 * A spring from 0 back to 0 with only a start velocity, clamped to 20..36 from velocity*0.04
	 * (600 gives 24), so landingPress rises and then settles, squashing the card.
	 */
	void playLanding(float velocity) {
		resetLanding();
		landingSpring = new SpringAnimation(new FloatValueHolder(0));
		landingSpring.setSpring(new SpringForce(0).setDampingRatio(0.65f).setStiffness(200));
		landingSpring.setMinimumVisibleChange(0.001f);
		landingSpring.setStartVelocity(Math.max(20f, Math.min(36f, velocity * .04f)));
		landingSpring.addUpdateListener((a, value, pressVelocity) -> {
			landingPress = value;
			invalidateCard();
		});
		landingSpring.start();
	}

	private void resetLanding() {
		if (landingSpring != null) {
			landingSpring.cancel();
			landingSpring = null;
		}
		landingPress = 0;
		invalidateCard();
	}

	/**
	 * Springs from the current scale toward 1 with a start velocity of -3, so the card first
	 * shrinks and then bounces back; the haptic fires only when the view is shown.
	 */
	private void animateSentBounce() {
		if (parentView.isShown()) AndroidUtilities.vibrateCursor(parentView);
		if (sentSpring != null) sentSpring.cancel();
		sentSpring = new SpringAnimation(new FloatValueHolder(sentScale));
		sentSpring.setSpring(new SpringForce(1).setDampingRatio(0.55f).setStiffness(280));
		sentSpring.setMinimumVisibleChange(0.001f);
		sentSpring.setStartVelocity(-3f);
		sentSpring.addUpdateListener((a, value, velocity) -> {
			sentScale = value;
			invalidateCard();
		});
		sentSpring.start();
	}

	private void resetSentBounce() {
		if (sentSpring != null) {
			sentSpring.cancel();
			sentSpring = null;
		}
		sentScale = 1;
		invalidateCard();
	}

	/**
	 * Does nothing while sending or while a shimmer is still visible; otherwise it plays a single
	 * 600ms stroke cycle that draw ends by timer.
	 */
	public void animateHighlight() {
		if (wasSending) return;
		if (highlightShimmerStarted != 0 && loadingDrawable != null && !loadingDrawable.isDisappeared()) return;
		ensureLoadingDrawable();
		loadingDrawable.setSingleCycleDuration(600);
		loadingDrawable.reset();
		loadingDrawable.resetDisappear();
		highlightShimmerStarted = SystemClock.elapsedRealtime();
		highlightShimmerDisappearing = false;
		parentView.invalidate();
	}

	/**
	 * Created lazily. drawContent also paints the address in white inside a layer and then fills
	 * the card with the stroke gradient using SRC_IN, so the number picks up the same moving
	 * gradient.
	 */
	private void ensureLoadingDrawable() {
		if (loadingDrawable != null) return;
		loadingDrawable = new LoadingDrawable(resourcesProvider) {
			private final Paint numberGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			{
				numberGradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			}
			@Override
			protected void drawContent(Canvas canvas, Path path) {
				super.drawContent(canvas, path);
				if (addressText != null) {
					canvas.saveLayer(cardRect, null);
					addressText.draw(canvas, (getWidth() - addressText.getWidth()) / 2f, cardRect.bottom - dp(7) - addressText.getHeight(), 0xFFFFFFFF, 1f);
					numberGradientPaint.setShader(strokePaint.getShader());
					canvas.drawRect(cardRect, numberGradientPaint);
					canvas.restore();
				}
			}
			@Override
			public void invalidateSelf() {
				super.invalidateSelf();
				parentView.invalidate();
			}
		};
		loadingDrawable.setColors(
			0x004BD5F9,
			Theme.multAlpha(0xFF4BD5F9, .125f),
			0x004BD5F9,
			Theme.multAlpha(0xFF4BD5F9, .75f)
		);
		loadingDrawable.strokePaint.setStrokeWidth(AndroidUtilities.dpf2(2f));
		loadingDrawable.setGradientScale(2f);
		loadingDrawable.usePath(loadingPath);
		loadingDrawable.setAppearByGradient(true);
	}

	/**
	 * Has side effects: it integrates the spin since the last call, with dt capped at 0.1s. The
	 * speed moves toward its goal (nonzero only while sending) with a 0.2s time constant, and the
	 * offset adds the exact integral of that; momentum decays with a 0.75s constant, so 18 adds
	 * about 13.5 rad in total. The result is a clock-driven base rotation plus the offset plus the
	 * tilt.
	 */
	private float getDiamondRestingYaw() {
		long now = SystemClock.uptimeMillis();
		if (spinUpdated != 0) {
			// Right after a reset spinUpdated is 0, so the first call only stamps the time.
			float dt = Math.min(.1f, (now - spinUpdated) / 1000f);
			float speedGoal = wasSending ? 1.7883515f : 0f, decay = .2f;
			float settle = (float) Math.exp(-dt / decay);
			spinOffset = (spinOffset + speedGoal * dt + (spinSpeed - speedGoal) * decay * (1f - settle)) % (float) (Math.PI * 2);
			spinSpeed = speedGoal + (spinSpeed - speedGoal) * settle;
			float flick = (float) Math.exp(-dt / .75f);
			spinOffset = (spinOffset + sentSpinMomentum * .75f * (1f - flick)) % (float) (Math.PI * 2);
			if ((sentSpinMomentum *= flick) < .001f) sentSpinMomentum = 0;
		}
		spinUpdated = now;
		return (float) (now / 1000.0 * 0.5961171984672546 % (Math.PI * 2)) + spinOffset + cardMotion.x * .14f;
	}

	private float getDiamondRestingPitch() {
		return cardMotion.y * .14f;
	}

	/**
	 * Follows the resting pose unless the diamond is being dragged or returning. The third flag
	 * asks the surface to keep animating while anything moves; the fourth marks user control,
	 * which includes the enlarged state.
	 */
	private void updateDiamondPose() {
		if (diamondSurface == null) return;
		if (!isDiamondDragging() && !diamondReturning) {
			diamondYaw = getDiamondRestingYaw();
			diamondPitch = getDiamondRestingPitch();
		}
		boolean userControl = isDiamondDragging() || diamondReturning || diamondScale > 1.001f;
		diamondSurface.setPose(diamondYaw, diamondPitch,
			userControl || wasSending || spinOffset != 0 || spinSpeed != 0 || sentSpinMomentum != 0,
			userControl);
	}

	public void setSurfaceOrigin(float x, float y) {
		surfaceOriginX = x;
		surfaceOriginY = y;
	}

	/**
	 * Holding hides the surface and snaps the clock to invisible. Releasing while sending restarts
	 * the clock timing, so the hands start from the top again.
	 */
	void holdDiamondForFlight(boolean held) {
		if (held) sendingClockReveal.force(0);
		else if (diamondHeldForFlight && wasSending) sendingClockStarted = SystemClock.elapsedRealtime();
		diamondHeldForFlight = held;
		if (diamondSurface != null) diamondSurface.setAlpha(held ? 0 : 1);
		parentView.invalidate();
	}

	float getFlightYaw() {
		return getDiamondRestingYaw();
	}
	float getFlightPitch() {
		return getDiamondRestingPitch();
	}

	public View getDiamondSurface() {
		return diamondSurface;
	}

	/**
	 * The surface is created at most once: only for a ViewGroup host, not on low-performance
	 * devices, and only with OpenGL ES 3.0 or higher. A render error sets surfaceFailed for good,
	 * which keeps it hidden, paused and never recreated.
	 */
	public void setSurfaceEnabled(boolean enabled) {
		surfaceEnabled = enabled;
		if (enabled && diamondSurface == null && !surfaceFailed && parentView instanceof ViewGroup group && SharedConfig.getDevicePerformanceClass() != SharedConfig.PERFORMANCE_CLASS_LOW) {
			ActivityManager manager = (ActivityManager) parentView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null && manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000) {
				diamondSurface = new WalletDiamondTextureView(parentView.getContext(), this::updateDiamondPose) {
					@Override
					protected void onRenderError() {
						surfaceFailed = true;
						setPaused(true);
						setVisibility(GONE);
						parentView.invalidate();
					}
				};
				group.addView(diamondSurface, new ViewGroup.LayoutParams(dp(42), dp(42)));
			}
		}
		if (diamondSurface != null) {
			diamondSurface.setVisibility(enabled && !surfaceFailed ? View.VISIBLE : View.GONE);
			diamondSurface.setPaused(!enabled || surfaceFailed);
		}
		// Disabling also ends any receive animation and returns the diamond to rest.
		if (!enabled) {
			finishReceiveAnimation();
			resetDiamond();
		}
	}

	/**
	 * Turns 360° every 4000ms of elapsed time, so 1000ms since the last step adds 90°.
	 */
	private void updateSendingGradient() {
		if (wasSending && sendingGradientUpdated != 0) {
			long now = SystemClock.elapsedRealtime();
			sendingGradientRotation = (sendingGradientRotation + (now - sendingGradientUpdated) * 360f / 4000f) % 360f;
			sendingGradientUpdated = now;
		}
	}

	/**
	 * The second hand makes a full turn every 2s and the minute hand every 24s; the second
	 * rotation is undone by the difference, so the minute hand ends at its own absolute angle.
	 */
	private void drawSendingClock(Canvas canvas, float alpha) {
		sendingClockPaint.setAlpha(Math.round(alpha * 255));
		float x = cardRect.right - AndroidUtilities.dpf2(15.5f), y = cardRect.top + AndroidUtilities.dpf2(15.5f), radius = AndroidUtilities.dpf2(5f);
		canvas.drawCircle(x, y, radius, sendingClockPaint);
		long elapsed = SystemClock.elapsedRealtime() - sendingClockStarted;
		float secAngle = elapsed % 2000 / 2000f * 360f;
		float minuteAngle = elapsed % 24000 / 24000f * 360f;
		canvas.save();
		canvas.rotate(secAngle, x, y);
		canvas.drawLine(x, y, x, y - AndroidUtilities.dpf2(4f), sendingClockPaint);
		canvas.rotate(minuteAngle - secAngle, x, y);
		canvas.drawLine(x, y, x + AndroidUtilities.dpf2(2.5f), y, sendingClockPaint);
		canvas.restore();
		parentView.postInvalidateOnAnimation();
	}

	private void resetRibbonHighlight() {
		ribbonHighlightPending = false;
		ribbonHighlightStarted = 0;
	}

	private void forceRibbonReveal(float value) {
		ribbonRevealAnimation.force(value);
		resetRibbonHighlight();
	}

	/**
	 * While the ribbon reveals, a sweep is only marked pending. After the reveal, the sweep waits
	 * 500ms, then runs for 600ms along the 45° diagonal, clipped to the ribbon outline, and then
	 * stops.
	 */
	private void drawRibbonHighlight(Canvas canvas, float revealProgress) {
		if (revealProgress < 1f || ribbonRevealAnimation.isInProgress()) {
			ribbonHighlightPending = true;
			ribbonHighlightStarted = 0;
			return;
		}
		long now = SystemClock.elapsedRealtime();
		if (ribbonHighlightPending) {
			ribbonHighlightPending = false;
			ribbonHighlightStarted = now + 500;
			parentView.postInvalidateDelayed(500);
		}
		if (ribbonHighlightStarted == 0 || now < ribbonHighlightStarted) return;
		float progress = (now - ribbonHighlightStarted) / 600f;
		if (progress >= 1f) {
			ribbonHighlightStarted = 0;
			return;
		}
		Rect bounds = ribbon.getBounds();
		canvas.save();
		canvas.translate(bounds.right - dp(48), bounds.top);
		canvas.clipPath(ribbonInnerStrokePath);
		canvas.rotate(45);
		// Travel is the diagonal of the 48dp ribbon square, and the band moves from -width to
		// travel+width so it enters and leaves fully.
		float width = dp(10), travel = dp(48) * (float) Math.sqrt(2);
		canvas.translate(-width + (travel + width * 2f) * progress, 0);
		canvas.drawRect(-width, -dp(48), width, dp(48), ribbonHighlightPaint);
		canvas.restore();
		parentView.postInvalidateOnAnimation();
	}

	/**
	 * The colour fade runs here, so it advances only while the ribbon is drawn.
	 */
	private void drawRibbon(Canvas canvas, float revealProgress) {
		float colorProgress = ribbonColorAnimation.set(1f);
		ribbonColorCurrent = colorProgress >= 1f ? ribbonColorTo : ColorUtils.blendARGB(ribbonColorFrom, ribbonColorTo, colorProgress);
		ribbon.setColor(ribbonColorCurrent);
		ribbon.setBounds((int) cardRect.right - dp(46), (int) cardRect.top - dp(2), (int) cardRect.right + dp(2), (int) cardRect.top + dp(46));
		canvas.save();
		// During the reveal, the clip is a band along the 45° diagonal whose half-width grows to
		// 48dp*sqrt(0.5) at progress 1.
		if (revealProgress < 1f) {
			float centerX = ribbon.getBounds().exactCenterX(), centerY = ribbon.getBounds().exactCenterY();
			float revealedRadius = dp(48) * (float) Math.sqrt(.5f) * revealProgress;
			canvas.rotate(45, centerX, centerY);
			canvas.clipRect(centerX - revealedRadius, centerY - dp(48), centerX + revealedRadius, centerY + dp(48));
			canvas.rotate(-45, centerX, centerY);
		}
		ribbon.draw(canvas);
		// The inner border belongs only to the green sent colour: it fades in when moving to green
		// and out when moving away from it.
		float borderAlpha = ribbonColorTo != 0xFF15BE00 ? ribbonColorFrom == 0xFF15BE00 ? 1f - colorProgress : 0f : colorProgress;
		if (borderAlpha > 0) {
			Rect borderBounds = ribbon.getBounds();
			canvas.save();
			canvas.translate(borderBounds.right - dp(48), borderBounds.top);
			canvas.clipPath(ribbonInnerStrokePath);
			ribbonInnerStrokePaint.setAlpha((int) (255 * borderAlpha));
			canvas.drawPath(ribbonInnerStrokePath, ribbonInnerStrokePaint);
			canvas.restore();
		}
		drawRibbonHighlight(canvas, revealProgress);
		canvas.restore();
	}

	/**
	 * x and y are the card origin in event coordinates. A diamond drag takes the event first;
	 * otherwise the card area, or a hidden comment's spoiler area, counts as inside. A press
	 * captured on down stays captured through move, and the return value reports that capture.
	 */
	public boolean onTouchEvent(float x, float y, MotionEvent event) {
		float tx = event.getX() - x, ty = event.getY() - y;
		if (onDiamondTouch(x, y, event)) return true;
		float pad = dp(4);
		boolean insideCard = tx >= pad && tx <= getWidth() - pad && ty >= pad && ty <= dp(140) - pad;
		boolean insideComment = false;
		if (commentText != null && (action.comment_encrypted || action.comment_encrypted_preparing) && !preparingCommentRevealed) {
			tx -= (getWidth() - commentText.getWidth()) / 2f;
			ty -= dp(143);
			for (SpoilerEffect spoiler : commentSpoilers) {
				if (spoiler.getBounds().contains((int) tx, (int) ty)) {
					insideComment = true;
					break;
				}
			}
		}
		boolean inside = insideCard || insideComment;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchCaptured = inside;
			bounce.setPressed(inside);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (touchCaptured) bounce.setPressed(inside);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			boolean captured = touchCaptured;
			boolean click = captured && event.getAction() == MotionEvent.ACTION_UP && inside;
			touchCaptured = false;
			bounce.setPressed(false);
			// Only a still-preparing comment is revealed by a tap, and that tap does not fire
			// onClick; a tap on an encrypted comment falls through to the click listener.
			if (click && insideComment && action.comment_encrypted_preparing) {
				preparingCommentRevealed = true;
				commentText.setText(Emoji.replaceEmoji(action.comment, commentText.paint.getFontMetricsInt(), false));
				commentSpoilersPool.addAll(commentSpoilers);
				commentSpoilers.clear();
				parentView.requestLayout();
				parentView.invalidate();
				return captured;
			}
			if (click && onClick != null) onClick.run();
			return captured;
		}
		return touchCaptured;
	}

	public void setOnClickListener(Runnable onClick) {
		this.onClick = onClick;
	}

	public boolean isDiamondDragging() {
		return diamondPointer != -1;
	}

	/**
	 * Uses the diamond bounds from the last draw, in card coordinates, and only once the GL
	 * surface is ready.
	 */
	public boolean isDiamondTouch(float x, float y) {
		return diamondSurface != null && diamondSurface.isReady() && diamondBounds.contains((int) x, (int) y);
	}

	/**
	 * A down on the diamond starts a drag: it cancels any return animation and the card press,
	 * stops the parent from intercepting, and scales the diamond to 3. The pose is taken from rest
	 * only if the diamond is fully at rest, so grabbing it mid-return carries on from where it is.
	 */
	private boolean onDiamondTouch(float x, float y, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (!isDiamondTouch(event.getX() - x, event.getY() - y)) return false;
			if (!diamondReturning && diamondScale <= 1.001f) {
				diamondYaw = getDiamondRestingYaw();
				diamondPitch = getDiamondRestingPitch();
			}
			if (diamondReturn != null) {
				diamondReturn.cancel();
				diamondReturn = null;
			}
			diamondReturning = false;
			diamondPointer = event.getPointerId(0);
			diamondX = event.getX();
			diamondY = event.getY();
			touchCaptured = false;
			bounce.setPressed(false);
			if (parentView.getParent() != null)
				parentView.getParent().requestDisallowInterceptTouchEvent(true);
			animateDiamondScale(3f);
			return true;
		}
		if (!isDiamondDragging()) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				releaseDiamond();
				return true;
			case MotionEvent.ACTION_POINTER_UP: {
				// A lifted pointer other than the tracked one is ignored; if the tracked one
				// lifts, tracking moves to the other of the first two pointers.
				if (event.getPointerId(event.getActionIndex()) != diamondPointer) return true;
				int index = event.getActionIndex() == 0 ? 1 : 0;
				diamondPointer = event.getPointerId(index);
				diamondX = event.getX(index);
				diamondY = event.getY(index);
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				int index = event.findPointerIndex(diamondPointer);
				if (index < 0) {
					releaseDiamond();
					return true;
				}
				// Rotation is 0.8° per dp; on density 2, a 10px move (5dp) turns the diamond by
				// 4°.
				float speed = (float) Math.toRadians(0.8f) / AndroidUtilities.density;
				diamondYaw += (event.getX(index) - diamondX) * speed;
				diamondPitch += (event.getY(index) - diamondY) * speed;
				diamondX = event.getX(index);
				diamondY = event.getY(index);
				parentView.invalidate();
				return true;
			}
		}
		return true;
	}

	/**
	 * A single spring is created once and then retargeted, so a quick grab and release keeps its
	 * current velocity.
	 */
	private void animateDiamondScale(float value) {
		if (diamondSpring == null) {
			diamondSpring = new SpringAnimation(new FloatValueHolder(diamondScale));
			diamondSpring.setSpring(new SpringForce(value).setDampingRatio(.55f).setStiffness(280));
			diamondSpring.setMinimumVisibleChange(.001f);
			diamondSpring.addUpdateListener((a, scale, velocity) -> {
				diamondScale = scale;
				parentView.invalidate();
			});
		}
		diamondSpring.animateToFinalPosition(value);
	}

	/**
	 * Offsets are wrapped to [-π, π] with IEEEremainder so the return takes the short way. They
	 * are measured from the still-moving resting pose and shrink to 0 over 350ms, which blends the
	 * diamond back into its spin.
	 */
	private void releaseDiamond() {
		diamondPointer = -1;
		if (parentView.getParent() != null)
			parentView.getParent().requestDisallowInterceptTouchEvent(false);
		float startYaw = getDiamondRestingYaw(), startPitch = getDiamondRestingPitch(), deltaYaw = (float) Math.IEEEremainder(diamondYaw - startYaw, Math.PI * 2), deltaPitch = (float) Math.IEEEremainder(diamondPitch - startPitch, Math.PI * 2);
		diamondReturning = true;
		diamondReturn = ValueAnimator.ofFloat(0f, 1f);
		diamondReturn.setDuration(350);
		diamondReturn.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
		diamondReturn.addUpdateListener(a -> {
			float progress = 1f - (float) a.getAnimatedValue();
			diamondYaw = getDiamondRestingYaw() + deltaYaw * progress;
			diamondPitch = getDiamondRestingPitch() + deltaPitch * progress;
			diamondReturning = progress > 0f;
			parentView.invalidate();
		});
		diamondReturn.start();
		animateDiamondScale(1f);
	}

	/**
	 * Returns the diamond and its spin to the idle state and gives back touch interception if a
	 * drag was active.
	 */
	private void resetDiamond() {
		holdDiamondForFlight(false);
		sendingClockReveal.force(1);
		if (isDiamondDragging() && parentView.getParent() != null)
			parentView.getParent().requestDisallowInterceptTouchEvent(false);
		diamondPointer = -1;
		if (diamondReturn != null) {
			diamondReturn.cancel();
			diamondReturn = null;
		}
		if (diamondSpring != null) {
			diamondSpring.cancel();
			diamondSpring = null;
		}
		diamondReturning = false;
		diamondScale = 1f;
		diamondPitch = 0f;
		spinUpdated = 0;
		sentSpinMomentum = 0;
		spinSpeed = 0;
		spinOffset = 0;
		sentParticles.clear();
		if (diamondSurface != null) {
			diamondSurface.setScaleX(1f);
			diamondSurface.setScaleY(1f);
		}
	}

	/**
	 * Stored so that spoilers rebuilt later by set() get the same setting.
	 */
	public void setSpoilersSuppressed(boolean suppressed) {
		spoilersSuppressed = suppressed;
		for (SpoilerEffect spoiler : commentSpoilers) spoiler.setSuppressUpdates(suppressed);
	}
}
