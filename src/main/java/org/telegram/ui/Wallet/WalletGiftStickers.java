/*
 * Lets the user peel gift NFTs out of wallet list cells and stick them onto a wallet card. The
 * user can drag, toss, rotate and resize them, throw them into a bin, and pick one gift's backdrop
 * as the card's colour pattern. Each NFT address maps to a Sticker whose integer state and springs
 * are advanced by one tick Runnable posted on animation frames; wake() restarts it and it stops
 * itself once nothing moves. Resting stickers are drawn by cardLayer in card-face coordinates,
 * stickers in flight by this overlay in its own coordinates, and patternLayer paints the chosen
 * backdrop pattern beneath the card content. Placement is stored normalized in per-account
 * SharedPreferences and mirrored to the server through a debounced setCardStickers request, and
 * applyCard merges server state back in.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.Utilities.dist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Stories.recorder.HintView2;

/**
 * Overlay view laid over the screen. Two coordinate spaces are used throughout: face coordinates,
 * measured on the card's front face (0..width, 0..height), and overlay coordinates, measured in
 * this view. geometry() builds the face matrix (face to overlay) and its inverse; root() maps face
 * to overlay and local() maps overlay to face. A sticker's x/y springs are in face coordinates
 * while landing or resting (states 1 and 2), and in overlay coordinates while dragged, flying home
 * or being thrown away (states 3 to 5).
 */
final class WalletGiftStickers extends View {

    /**
     * Callbacks into the screen that owns the card. Only the editable constructor supplies a Host;
     * the read-only constructor passes null, and touch() returns early in read-only mode before
     * reaching any of these calls.
     */
    interface Host {

        /**
         * toss() calls this with 2600 before looking for a landing spot, so that a sticker sent
         * from the list has a card to land on.
         */
        void showCardFor(long ms);
        void bringCard();
        void cancelChildTouches();
        void onDragFinished();
        boolean isCardShown();

    }

    /**
     * Scratch objects shared by the drawing and hint code. They are reused on every frame instead
     * of being allocated there, so each user overwrites them completely before reading them.
     */
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final Matrix outlineMatrix = new Matrix();
    private final Path outlinePath = new Path();
    private final RectF outlineBounds = new RectF();
    /**
     * Shared paint for most bitmap drawing. Every draw routine resets its shader, colour filter
     * and alpha itself, because the previous user may have left any of them changed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Cells currently bound through bind(). The tick pushes each cell's list/ribbon state from its
     * sticker on every frame, and cell() searches this list to find where a sticker lives in the
     * list.
     */
    private final ArrayList<WalletGiftCell> cells = new ArrayList<>();
    private final RectF plainRect = new RectF();
    private final Paint outlineFill = new Paint(Paint.ANTI_ALIAS_FLAG), outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG), plainPaint = new Paint(
        Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
    );

    /**
     * Card component whose front face hosts patternLayer and cardLayer. It also supplies the face
     * transform, the obstacle regions and the QR button path, and receives the impact, kick, style
     * and text-shadow values.
     */
    private final WalletCardComponent card;
    /**
     * patternLayer draws the backdrop pattern behind everything else on the face. cardLayer draws
     * the stickers that rest on the card, plus sparks, ripples, the hint outline and the selection
     * ring.
     */
    private final View patternLayer, cardLayer;
    private final BaseFragment fragment;
    private final Host host;
    /**
     * True when the constructor received a server card. In that mode no preferences are opened,
     * touch() is ignored, and changed() and save() do nothing.
     */
    private final boolean readOnly;
    /**
     * Per-account, per-wallet-address store of sticker placements. It holds one JSON entry per
     * on-card sticker key, plus the "style" key. It is null in read-only mode.
     */
    private final SharedPreferences prefs;

    /**
     * The list cell currently told to draw the hint animation. It is tracked so that the previous
     * cell can be switched off when the hint moves to another cell.
     */
    private WalletGiftCell demoCell;
    private Sticker hintSticker;
    private HintView2 hintView, dragTipView;
    private long lastFrame;
    /**
     * styleKey is the address whose backdrop colours the card. pendingStyle holds that address
     * while its sticker is still flying, so the reveal starts at contact. serverSignature is the
     * string form of the last known server card, and sendCard compares against it to skip requests
     * that would change nothing.
     */
    private String styleKey, pendingStyle, serverSignature;
    /**
     * dirty marks local changes that have not been sent yet. applying suppresses changed() while
     * applyCard copies server state in. trashClosing plays the bin lid animation through to its
     * end after a drop.
     */
    private boolean disposed, dirty, applying, hintOn, hintWanted, hintDragOn, menuOpen, trashClosing;
    private TL_wallet.card serverCard;
    /**
     * Non-zero while a setCardStickers request is in flight. While it is non-zero, both sendCard
     * and applyCard back off.
     */
    private int syncRequestId;
    /**
     * Increasing stamp handed to stickers when they first land. evictOverLimit sorts by it to find
     * the oldest stickers on the card.
     */
    private long addedCounter;
    /**
     * Landing spot [x, y, userScale] in face coordinates, computed for the hint sticker. fitting()
     * returns a copy of it when that sticker is tossed onto an empty card, so it lands exactly
     * inside the dashed outline the hint showed.
     */
    private float[] hintFit;

    /**
     * touched is the sticker under the current gesture. selected is the resting sticker that shows
     * rotation handles. oldStyle and shownStyle are the outgoing and incoming backdrop stickers
     * during a colour reveal.
     */
    private Sticker touched, selected, oldStyle, shownStyle;
    /**
     * ownsTouch means this view consumes the gesture. pending means a touch on a list cell is
     * still undecided. handling means the gesture started on a selection handle, and holding means
     * a long press on the card switched to rotate mode. peeled and fromCard mean the sticker came
     * off the card. onArt means the touch landed in the central 70% of the cell.
     */
    private boolean ownsTouch, holding, pending, handling, dragging, overBin, peeled, fromCard, onArt;
    /**
     * rotate() gesture state. knobAngle is the last pointer angle, and NaN means "start over".
     * knobDistance and knobScale are the radius and user scale at the start. knobBase is the
     * rotation at the start, and knobTotal is the turn accumulated since then.
     */
    private float rotX, rotY, dragX, dragY, knobAngle, knobDistance, knobBase, knobScale, knobTotal;
    /**
     * snapped remembers whether the rotation is currently held at a multiple of 90, so that the
     * haptic tick fires only on entry. fadeReveal selects a plain cross-fade instead of the
     * circular wipe.
     */
    private boolean snapped, fadeReveal;
    private VelocityTracker velocity;
    /**
     * Snapshot taken at ACTION_DOWN. A cancelled drag of a resting sticker uses it to put the
     * sticker back exactly where it was.
     */
    private int pointerId, originalState;
    private float originalX, originalY, originalScale, originalAngle;

    /**
     * Colour reveal progress, running from 0 to 1. revealX and revealY are the wipe centre as
     * fractions of the face size.
     */
    private float reveal = 1f, revealX = .5f, revealY = .5f;
    /**
     * Draw-order counter. Any sticker that should appear on top gets ++z, and ordered() sorts by
     * it in ascending order.
     */
    private long z;

    /**
     * Mostly transparent gradient with a faint white band in its middle. drawOnCard stretches it
     * across 1.5 face widths, tilts it by -24 degrees and slides it with the card rotation. With
     * SRC_ATOP it only brightens pixels already painted in the sticker's layer.
     */
    private final LinearGradient sheen = new LinearGradient(
        0, 0, 1, 0,
        new int[]{0x00FFFFFF, 0x00FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF},
        new float[]{0, .36f, .5f, .64f, 1},
        Shader.TileMode.CLAMP
    );
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix sheenMatrix = new Matrix();

    /**
     * Shared constructor. A non-null serverCard means read-only mode. Both layers are inserted
     * into the card's front face before any state is loaded, because restore() and the draw calls
     * depend on them.
     */
    private WalletGiftStickers(BaseFragment fragment, WalletCardComponent card, Host host, TL_wallet.card serverCard) {
        super(fragment.getContext());
        this.fragment = fragment;
        readOnly = serverCard != null;
        trashDrawable = new RLottieDrawable(R.raw.wallet_gift_trash, AndroidUtilities.dp(42), AndroidUtilities.dp(42), true, null);
        trashDrawable.setMasterParent(this);
        this.card = card;
        this.host = host;
        sheenPaint.setShader(sheen);
        sheenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // The preference file is keyed by account and wallet address, so each wallet keeps its own
        // sticker layout.
        prefs = readOnly ? null : getContext().getSharedPreferences(
            "wallet_card_stickers_" + fragment.getCurrentAccount() + "_" + GramWallet.getInstance(fragment.getCurrentAccount()).getAddress(),
            Activity.MODE_PRIVATE
        );
        styleKey = readOnly ? null : prefs.getString("style", null);
        // The first-use hint is only considered in edit mode, and only until the global flag is
        // set by dismissHint() or by a first drag.
        hintOn = !readOnly && !MessagesController.getGlobalMainSettings().getBoolean("walletcardstickerhint", false);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlineFill.setColor(-1);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The raised translation Z keeps the overlay, and the dragged stickers drawn on it, above
        // sibling views.
        setTranslationZ(AndroidUtilities.dp(24));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTypeface(AndroidUtilities.bold());
        patternLayer = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) { drawPatterns(canvas); }
        };
        cardLayer = new View(getContext()) {
            @Override
            protected void onDraw(@NonNull Canvas canvas) { drawOnCard(canvas); }
        };
        patternLayer.setTag(WalletCard2DView.BACK_PATTERN);
        // patternLayer goes in at index 0 so the pattern stays under all other front-face content.
        // cardLayer goes in at the index the card reserves for stickers.
        card.getFrontFace().addView(patternLayer, 0, LayoutHelper.createFrame(-1, -1));
        card.getFrontFace().addView(cardLayer, card.getStickerLayerIndex(), LayoutHelper.createFrame(-1, -1));
        if (readOnly) {
            // In read-only mode positions come only from server percentages, which are converted
            // using width and height. When the face is resized, every sticker is marked unrestored
            // so that the tick re-runs restore() and putOnCard() with the new size.
            cardLayer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Layout passes that leave the size unchanged are ignored, so ordinary relayouts
                // do not rebuild the positions.
                if (r - l == or - ol && b - t == ob - ot) return;
                for (Sticker sticker : stickers.values()) sticker.restored = false;
                wake();
            });
            applyCard(serverCard);
        } else loadCard();
    }

    /**
     * Registered as a pre-draw listener. It copies the card's tilt and invalidates cardLayer when
     * the tilt changes, so the parallax and sheen follow the card even while the tick is idle. It
     * returns true so that the pending draw always proceeds.
     */
    private boolean syncRotation() {
        float x = card.getCardRotationX(), y = card.getCardRotationY();
        if (x != rotX || y != rotY) {
            rotX = x;
            rotY = y;
            cardLayer.invalidate();
        }
        return true;
    }

    WalletGiftStickers(WalletActivity fragment, WalletCardComponent card, Host host) {
        this(fragment, card, host, null);
    }

    WalletGiftStickers(BaseFragment fragment, WalletCardComponent card, TL_wallet.card serverCard) {
        this(fragment, card, null, serverCard);
    }

    /**
     * Registers a list cell once and makes sure its NFT has a Sticker. The cell is told 0 when the
     * sticker sits in the list and 1 for any other state. wake() then lets the tick keep the cell
     * updated.
     */
    void bind(WalletGiftCell cell) {
        if (!cells.contains(cell)) cells.add(cell);
        Sticker sticker = ensure(cell.nft);
        cell.setWalletStickerState(sticker.state == 0 ? 0 : 1, sticker.ribbonOn, false);
        wake();
    }

    void unbind(WalletGiftCell cell) {
        cells.remove(cell);
    }

    /**
     * A sticker can be dragged, tossed or hinted only when its NFT carries gift data. The Sticker
     * constructor also reads the gift's attributes and document.
     */
    private boolean allowed(Sticker sticker) {
        return sticker != null && sticker.nft != null && sticker.nft.gift != null;
    }

    private boolean colorAllowed(Sticker sticker) {
        return allowed(sticker) && isCardBgGift(fragment.getCurrentAccount(), sticker.nft.gift.slug);
    }

    /**
     * Checks the gift's slug against the remote config set of card-background gifts, after
     * dropping the part from the last dash on. For example, "plush-42" is looked up as "plush". A
     * slug with no dash, or whose only dash is at index 0, is looked up whole. An empty slug, or a
     * missing set, gives false.
     */
    public static boolean isCardBgGift(int account, String slug) {
        if (TextUtils.isEmpty(slug)) return false;
        int dash = slug.lastIndexOf('-');
        Set<String> slugs = AppGlobalConfig.getInstance(account).walletCardBgGifts.get();
        return slugs != null && slugs.contains(dash > 0 ? slug.substring(0, dash) : slug);
    }

    boolean isColorApplied(TL_wallet.nftItem nft) {
        return nft != null && nft.address != null && nft.address.equals(styleKey);
    }

    boolean isOnCard(TL_wallet.nftItem nft) {
        Sticker sticker = nft == null || nft.address == null ? null : stickers.get(nft.address);
        return sticker != null && sticker.onCard();
    }

    /**
     * Geometry is required first, because tossing and starting the reveal both need the face size.
     */
    void toggleColor(TL_wallet.nftItem nft) {
        if (!geometry()) return;
        toggleColor(ensure(nft));
    }

    /**
     * Tapping the colour that is already applied removes it. When the sticker already rests on the
     * card, the wipe starts at once from its position. Otherwise the key is parked in pendingStyle
     * and the sticker is tossed, and the tick starts the reveal at contact. If toss() found no
     * spot, the sticker is still in state 0 and the colour choice is rolled back.
     */
    private void toggleColor(Sticker sticker) {
        if (sticker.key.equals(styleKey)) {
            clearStyle();
            return;
        }
        if (!colorAllowed(sticker)) return;
        styleKey = sticker.key;
        if (sticker.onCard()) {
            startReveal(sticker, false);
            changed();
        } else {
            pendingStyle = sticker.key;
            toss(sticker);
            if (sticker.state == 0) {
                pendingStyle = null;
                styleKey = null;
            } else {
                changed();
            }
        }
        save();
    }

    /**
     * Returns one Sticker per address, creating it on first use. The nft reference is replaced on
     * every call, so the sticker always uses the newest item object the list supplied.
     */
    private Sticker ensure(TL_wallet.nftItem nft) {
        Sticker sticker = stickers.get(nft.address);
        if (sticker == null) {
            sticker = new Sticker(nft);
            stickers.put(nft.address, sticker);
        }
        sticker.nft = nft;
        return sticker;
    }

    /**
     * Adds stickers for new collectibles that have gifts. It then drops every sticker whose NFT
     * the list reports as being sent, except one currently being dragged (state 3). A dropped
     * sticker loses the card colour if it was the colour source, has its image receivers detached
     * and its preference entry erased. The card is resaved and a server sync is scheduled only
     * when something was removed in edit mode.
     */
    void sync(GramWallet.CollectiblesList list) {
        for (TL_wallet.nftItem item : list.collectibles) {
            if (item.gift != null) ensure(item);
        }
        boolean removed = false;
        for (Iterator<Sticker> it = stickers.values().iterator(); it.hasNext(); ) {
            Sticker sticker = it.next();
            if (sticker.state == 3 || !list.isSending(sticker.key)) continue;
            if (sticker.key.equals(styleKey) || sticker.key.equals(pendingStyle)) {
                pendingStyle = null;
                styleKey = null;
                startReveal(null, true);
            }
            it.remove();
            sticker.image.onDetachedFromWindow();
            sticker.pattern.onDetachedFromWindow();
            if (prefs != null) prefs.edit().remove(sticker.key).apply();
            removed = true;
        }
        if (removed && !readOnly) {
            save();
            changed();
        }
        wake();
    }

    private void updateCell(WalletGiftCell cell, Sticker sticker) {
        cell.setWalletStickerState(sticker.state == 0 ? 0 : 1, sticker.ribbonOn);
    }

    /**
     * Any image load or frame change wakes the tick, so that new bitmaps are copied, outlined and
     * redrawn.
     */
    private final ImageReceiver.ImageReceiverDelegate delegate = (ir, set, thumb, memCache) -> wake();

    /**
     * Per-NFT sticker state. plain is a 288-pixel square copy of the current image frame with a
     * 10-pixel margin. art is the outlined version of plain, produced off the UI thread. shadow is
     * computed once from the first outline. Position, size and the animation channels are all
     * springs.
     */
    final class Sticker {

        /**
         * Main image, drawn on behalf of this overlay. Its invalidate() override also wakes the
         * tick, so each new animation frame is copied into plain and outlined again.
         */
        final ImageReceiver image = new ImageReceiver(WalletGiftStickers.this) {
            @Override
            public void invalidate() {
                super.invalidate();
                wake();
            }
        };
        /**
         * Pattern image parented to patternLayer. The constructor loads only the first frame of
         * the gift's pattern document into it.
         */
        final ImageReceiver pattern = new ImageReceiver(patternLayer);
        final String key;
        TL_wallet.nftItem nft;
        TL_stars.starGiftAttributeBackdrop backdrop;
        Bitmap art, lastBitmap, shadow, plain;
        Path outline;
        Canvas plainCanvas;
        int lastImageFrame = -2;
        boolean outlining, outlineStale;
        int[] outlineInput, outlineOutput, outlineAlpha, outlineLine;
        // 0 in the list, 1 landing, 2 on the card, 3 dragged, 4 flying home, 5 thrown away
        int state;
        /**
         * restored means the stored or server placement has been applied once. tossed makes a
         * landing sticker draw in the overlay while it is still lifted above 0.3. perched is only
         * saved and restored here. flewIn selects the stronger impact squash and the sparks at
         * contact.
         */
        boolean ribbonOn, restored, tossed, perched, flewIn;
        /**
         * z is the draw order. added is the eviction stamp, and 0 means the sticker is not counted
         * among the stickers on the card.
         */
        long z, added;
        /**
         * A tap on a resting sticker sets playOnce. playStarted turns true once the animation
         * reaches frame 2, so the tick can stop the animation when it wraps back to the start.
         */
        boolean playOnce, playStarted;

        /**
         * curlX and curlY form the unit direction of travel used by drawCurl; it defaults to (0,
         * 1) when the move is under 6dp. homeT is the progress of the flight home, from 0 to 1.
         * The other home fields are the starting pose of that flight. homeCell is the cell's scale
         * when the flight began.
         */
        float curlX, curlY = 1, homeT, homeX, homeY, homeAngle, homeScale, homeDuration, homeCell = 1;
        /**
         * user is the size chosen by the user, and scale is a transient multiplier on top of it.
         * lift, curl, press, border, impact, realSize and appear are 0..1 animation channels.
         * border blends from the plain bitmap to the outlined art. arcX and arcY add a sideways
         * offset to a toss path. rotation is in degrees.
         */
        final Spring x = new Spring(0, 900, .86f), y = new Spring(0, 900, .86f);
        final Spring scale = new Spring(1, 420, .78f);
        final Spring user = new Spring(1, 700, .9f);
        final Spring rotation = new Spring(0, 700, .9f);
        final Spring lift = new Spring(0, 380, .82f);
        final Spring curl = new Spring(0, 30, 1);
        final Spring press = new Spring(0, 520, .62f);
        final Spring border = new Spring(0, 300, 1);
        final Spring arcX = new Spring(0, 150, .82f), arcY = new Spring(0, 150, .82f);
        final Spring impact = new Spring(0, 240, 1);
        final Spring realSize = new Spring(0, 700, 1);
        final Spring appear = new Spring(1, 260, 1);

        boolean slapped, ring, contact;

        /**
         * The tick steps every spring in this array each frame. A spring added to Sticker but left
         * out of this array would never move.
         */
        final Spring[] springs = {
            x, y,
            scale, user,
            rotation,
            lift,
            curl,
            press,
            border,
            arcX, arcY,
            impact,
            realSize,
            appear,
        };

        /**
         * Picks the backdrop attribute and loads the pattern from the gift's attributes. The main
         * image is loaded with automatic animation disabled; it is started only by a tap or a long
         * press. Stickers created while the overlay is already attached attach their receivers
         * here, because onAttachedToWindow only covers stickers that existed at that moment.
         */
        Sticker(TL_wallet.nftItem nft) {
            this.nft = nft;
            this.key = nft.address;
            for (TL_stars.StarGiftAttribute attr : nft.gift.attributes) {
                if (attr instanceof TL_stars.starGiftAttributeBackdrop) backdrop = (TL_stars.starGiftAttributeBackdrop) attr;
                if (attr instanceof TL_stars.starGiftAttributePattern) pattern.setImage(ImageLocation.getForDocument(((TL_stars.starGiftAttributePattern) attr).document), "60_60_firstframe", null, null, nft.gift, 1);
            }
            image.setDelegate(delegate);
            pattern.setDelegate(delegate);
            image.setCurrentAccount(fragment.getCurrentAccount());
            pattern.setCurrentAccount(fragment.getCurrentAccount());
            image.setAllowStartLottieAnimation(false);
            image.setAutoRepeat(1);
            image.setImage(ImageLocation.getForDocument(nft.gift.getDocument()), "120_120_nolimit", null, null, nft.gift, 1);
            if (isAttachedToWindow()) {
                image.onAttachedToWindow();
                pattern.onAttachedToWindow();
            }
        }

        /**
         * Landing stickers (state 1) already count as on the card for saving, syncing, eviction
         * and drawing on cardLayer.
         */
        boolean onCard() {
            return state == 2 || state == 1;
        }

        /**
         * Returns the outlined art, which lags behind the image by one async pass and is null
         * until the first pass finishes. plain is redrawn only when the source bitmap or its
         * animation frame changes. If an outline job is still running, the new frame is only
         * flagged as stale, and that job's callback starts another pass.
         */
        Bitmap bitmap() {
            Bitmap bitmap = image.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) return art;
            int frame = image.getLottieAnimation() == null ? 0 : image.getLottieAnimation().getCurrentFrame();
            if (plain != null && lastBitmap == bitmap && lastImageFrame == frame) return art;
            lastBitmap = bitmap;
            lastImageFrame = frame;
            if (plain == null) {
                plain = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
                plainCanvas = new Canvas(plain);
            }
            plain.eraseColor(0);
            plainRect.set(10, 10, 288 - 10, 288 - 10);
            plainCanvas.drawBitmap(bitmap, null, plainRect, plainPaint);
            if (outlining) outlineStale = true;
            else outline();
            return art;
        }

        /**
         * Copies plain's pixels into reusable buffers and composes the outline on
         * WalletStickerOutline's queue. The result is written back into art on the UI thread. At
         * most one job uses the buffers at a time, because bitmap() defers while outlining is set.
         * The drop shadow is computed only on the first pass, and only when covered() accepts the
         * edge pixels.
         */
        private void outline() {
            if (outlineInput == null) {
                outlineInput = new int[288 * 288];
                outlineOutput = new int[288 * 288];
                outlineAlpha = new int[288 * 288];
                outlineLine = new int[WalletStickerOutline.lineBufferSize()];
            }
            plain.getPixels(outlineInput, 0, 288, 0, 0, 288, 288);
            outlining = true;
            outlineStale = false;
            final boolean first = shadow == null;
            final int[] src = outlineInput, edge = outlineOutput, alpha = outlineAlpha, line = outlineLine;
            WalletStickerOutline.queue().postRunnable(() -> {
                WalletStickerOutline.compose(src, edge, alpha, line);
                final Bitmap drop = first && WalletStickerOutline.covered(edge) ? WalletStickerOutline.shadow(edge) : null;
                AndroidUtilities.runOnUIThread(() -> {
                    // outlining is cleared before the disposed check, so the flag never stays set
                    // after the view is torn down.
                    outlining = false;
                    if (disposed) return;
                    if (art == null) {
                        art = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
                        // art is created on the first result, and the appear spring fades the
                        // sticker in only when the card is visible at that moment.
                        if (card.isShown() && card.getAlpha() > 0) appear.set(0).to(1);
                    }
                    art.setPixels(edge, 0, 288, 0, 0, 288, 288);
                    if (drop != null && shadow == null) shadow = drop;
                    if (outlineStale) outline();
                    wake();
                });
            });
        }
    }

    /**
     * All stickers keyed by NFT address. Iteration follows insertion order for the tick, sync and
     * hint search; drawing uses ordered() instead, which sorts by z.
     */
    private final LinkedHashMap<String, Sticker> stickers = new LinkedHashMap<>();
    private final ArrayList<Ripple> ripples = new ArrayList<>();
    /**
     * bin is the visibility (0..1) of the trash pill at the bottom. binHover widens the pill and
     * turns it red, and drawBin clamps it to 1.2 because the spring can overshoot.
     */
    private final Spring bin = new Spring(0, 260, .78f);
    private final Spring binHover = new Spring(0, 420, .72f);

    /**
     * Fires 450 ms after a still touch on the card, or 500 ms after one on a list cell. On the
     * card it enters hold mode: the sticker is selected and pressed and its animation plays, and
     * later moves go through rotate(). On a list cell it opens the menu. That branch relies on
     * pickUp having claimed the gesture at 170 ms, since only then is ownsTouch true.
     */
    private final Runnable longPress = () -> {
        if (touched == null || dragging) return;
        if (fromCard) {
            holding = true;
            selected = touched;
            knobAngle = Float.NaN;
            knobDistance = Float.NaN;
            knobTotal = 0;
            snapped = false;
            knobBase = touched.rotation.target;
            touched.realSize.set(0);
            touched.press.with(260, .58f).to(1);
            touched.z = ++z;
            touched.image.setAllowStartLottieAnimation(true);
            touched.image.startAnimation();
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            wake();
        } else if (ownsTouch) {
            WalletGiftCell cell = cell(touched);
            if (cell != null) showMenu(cell);
        }
    };
    /**
     * Fires 170 ms after a still touch on a list cell. It claims the gesture, so the list stops
     * scrolling, and shrinks the cell to 0.94 as feedback. The drag itself still starts only after
     * the finger passes the touch slop.
     */
    private final Runnable pickUp = () -> {
        if (!pending || touched == null) return;
        claim();
        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        WalletGiftCell cell = cell(touched);
        if (cell != null) {
            cell.takeDrawnScale();
            cell.animate().scaleX(.94f).scaleY(.94f).setDuration(100).start();
        }
        wake();
    };

    private final RectF stickerBounds = new RectF();
    /**
     * DST_OUT paint used to cut the card's QR button shape out of a sticker's offscreen layer when
     * the sticker's bounds meet logoZone.
     */
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        erasePaint.setColor(0xFF000000);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Card-wide reaction to a landing. squash goes to card.setStickerImpact, and kickH/kickV go to
     * card.setStickerKick after being clamped to [-1, 1]. Contacts push them by changing their
     * velocities.
     */
    private final Spring squash = new Spring(1, 420, .38f);
    private final Spring kickH = new Spring(0, 170, .42f), kickV = new Spring(0, 170, .42f);

    /**
     * One animation frame. It advances every sticker's springs and state machine, the hint,
     * sparks, ripples, the colour reveal and the bin, and pushes card effects and cell states. It
     * reposts itself only while something is still moving.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (disposed || !isAttachedToWindow()) return;
            final long now = SystemClock.uptimeMillis();
            // The frame time is capped at 32 ms, so a stall does not make the springs jump. For
            // example, 100 ms since the last frame counts as 0.032 s. The first frame after idling
            // assumes 1/60 s.
            final float dt = lastFrame == 0 ? 1 / 60f : Math.min(.032f, (now - lastFrame) / 1000f);
            lastFrame = now;
            // Without face geometry the tick exits without reposting. onSizeChanged() and later
            // calls to wake() start it again.
            if (!geometry()) return;
            boolean busy = false;
            for (Sticker sticker : stickers.values()) {
                // restore() is called here rather than in bind(), because it needs the width and
                // height that geometry() just set.
                restore(sticker);
                if (sticker.onCard()) sticker.bitmap();
                // The compound OR evaluates step() for every spring, so all of them advance even
                // after one already reported that it is busy.
                for (Spring s : sticker.springs) busy |= s.step(dt);

                // Landing (state 1). gap is the distance from the drawn position, including the
                // arc offset, to the target. A ripple appears once lift drops under 0.36 and the
                // sticker is within 24dp. Contact happens under 0.22 lift and 12dp: it fires the
                // impact, squashes the card, kicks the card toward the landing side, adds sparks
                // after a flick, and starts any pending colour reveal.
                if (sticker.state == 1) {
                    float gap = dist(sticker.x.value + sticker.arcX.value, sticker.y.value + sticker.arcY.value, sticker.x.target, sticker.y.target);
                    if (!sticker.ring && sticker.lift.value < .36f && gap < dp(24)) {
                        sticker.ring = true;
                        ripples.add(new Ripple(sticker.x.target, sticker.y.target));
                    }
                    if (!sticker.contact && sticker.lift.value < .22f && gap < dp(12)) {
                        sticker.contact = true;
                        sticker.impact.set(1).to(0);
                        squash.with(sticker.flewIn ? 420 : 260, sticker.flewIn ? .38f : .85f);
                        squash.velocity -= sticker.flewIn ? .75f : .28f;
                        // The kick grows with the distance from the card centre. For example, a
                        // flick landing at 75% of the width adds (0.75 - 0.5) * 2 * 3.4 = 1.7 to
                        // kickH's velocity; a gentle drop at the same spot adds 0.7.
                        kickH.velocity += (sticker.x.target / width - .5f) * 2 * (sticker.flewIn ? 3.4f : 1.4f);
                        kickV.velocity += (sticker.y.target / height - .5f) * 2 * (sticker.flewIn ? 3.4f : 1.4f);
                        if (sticker.flewIn) spawnSparks(sticker.x.target, sticker.y.target);
                        if (sticker.key.equals(pendingStyle)) { startReveal(sticker, false); pendingStyle = null; }
                    }
                    // The "slap" fires once, when the curl has mostly unrolled. It dips the scale
                    // velocity for a small bounce and plays a tap haptic.
                    if (!sticker.slapped && sticker.curl.value < .3f) {
                        sticker.slapped = true;
                        sticker.scale.velocity -= 1.4f;
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    // The sticker settles into state 2 only after the slap has happened, it is
                    // within half a pixel of its target and the scale spring has come to rest. x
                    // and y are then snapped exactly onto the target.
                    if (sticker.slapped && gap < .5f && Math.abs(sticker.scale.value - 1) < .004f && Math.abs(sticker.scale.velocity) < .02f) {
                        sticker.state = 2;
                        sticker.x.set(sticker.x.target);
                        sticker.y.set(sticker.y.target);
                    }
                    busy = true;
                } else if (sticker.state == 4) {
                    sticker.homeT = Math.min(1, sticker.homeT + dt / sticker.homeDuration);
                    final float t = sticker.homeT;
                    final float e = 1 - (1 - t) * (1 - t);
                    WalletGiftCell cell = cell(sticker);
                    final float proximity = Utilities.clamp01(t / .5f);
                    final float fade = cell == null ? 1 : AndroidUtilities.lerp(sticker.homeCell, 1f, proximity * proximity * (3 - 2 * proximity));
                    if (cell != null) { cell.setScaleX(fade); cell.setScaleY(fade); }
                    final RectF tile = tile(sticker);
                    // If the cell has scrolled away, there is nowhere to aim, so the sticker only
                    // shrinks in place.
                    if (tile == null) sticker.scale.set(sticker.homeScale * (1 - e));
                    else {
                        // The path bows upward by arc * 2e(1-e), which peaks at arc/2 when e =
                        // 0.5. arc is 28% of the distance, capped at 90dp. pulse swells the
                        // sticker by up to 5% mid-flight.
                        float pulse = (float) Math.sin(e * Math.PI), arc = Math.min(dp(90), .28f * dist(tile.centerX(), tile.centerY(), sticker.homeX, sticker.homeY));
                        sticker.x.set(AndroidUtilities.lerp(sticker.homeX, tile.centerX(), e));
                        sticker.y.set(AndroidUtilities.lerp(sticker.homeY, tile.centerY(), e) - arc * 2 * e * (1 - e));
                        // landing is the scale at which the sticker matches the cell's art width.
                        // It is divided by fade and then multiplied back by lerp(1, fade, e), so
                        // at e = 1 it follows the cell's current scale exactly.
                        float share = artShare(sticker), landing = tile.width() / fade * share / size();
                        sticker.scale.set(AndroidUtilities.lerp(sticker.homeScale, landing, e) * (1 + .05f * pulse) * AndroidUtilities.lerp(1f, fade, e));
                        sticker.lift.set(pulse * .8f);
                        // angle() picks the shorter way back to 0 degrees. border falls from 1 at
                        // e = 0.35 to 0 at e = 0.75, switching to the plain bitmap before the
                        // sticker reaches the cell.
                        sticker.rotation.set(sticker.homeAngle + angle(-sticker.homeAngle) * e);
                        sticker.border.set(Utilities.clamp01(1 - (e - .35f) / .4f));
                    }
                    // On arrival the sticker is reset to the list, and the cell dips to 0.955 for
                    // 70 ms and then springs back to 1 with an overshoot.
                    if (t >= 1) {
                        back(sticker);
                        if (cell != null) cell.animate().scaleX(.955f).scaleY(.955f).setDuration(70).setInterpolator(null).withEndAction(() -> cell.animate().scaleX(1).scaleY(1).setDuration(260).setInterpolator(new OvershootInterpolator(2)).start()).start();
                    }
                    busy = true;
                } else if (sticker.state == 5) {
                    if (sticker.scale.value < .03f) back(sticker);
                    busy = true;
                }
                // The ribbon turns on while the sticker is on the card and turns off only back in
                // the list, so it holds its value during a drag or a flight.
                if (sticker.onCard()) sticker.ribbonOn = true;
                else if (sticker.state == 0) sticker.ribbonOn = false;
                if (sticker.image.isLottieRunning()) {
                    RLottieDrawable lottie = sticker.image.getLottieAnimation();
                    int frame = lottie == null ? 0 : lottie.getCurrentFrame();
                    if (frame >= 2) sticker.playStarted = true;
                    boolean playing = sticker.playOnce && !sticker.playStarted && sticker.state == 2;
                    // The animation is stopped once it wraps back below frame 2. That happens when
                    // nothing is pressing the sticker and no single tap-triggered play is still
                    // waiting to start. Until then a running animation keeps the tick busy.
                    if (sticker.press.target == 0 && !playing && lottie != null && frame < 2) {
                        sticker.image.stopAnimation();
                        sticker.image.setAllowStartLottieAnimation(false);
                        sticker.playOnce = false;
                    }
                    busy = true;
                }
            }
            busy |= stepHint(dt);
            for (int i = sparks.size() - 1; i >= 0; i--) {
                Spark spark = sparks.get(i);
                spark.age += dt;
                // Exponential friction of e^(-2.4 dt), about 0.961 per frame at 60 fps. Each spark
                // also spins at 90 degrees per second and is removed when its age passes its life.
                float friction = (float) Math.exp(-2.4f * dt);
                spark.vx *= friction;
                spark.vy *= friction;
                spark.x += spark.vx * dt;
                spark.y += spark.vy * dt;
                spark.rot += 90 * dt;
                if (spark.age >= spark.life) sparks.remove(i);
            }
            busy |= !sparks.isEmpty();
            // Ripples live for 0.42 s. drawOnCard uses the same constant to grow and fade them.
            for (int i = ripples.size() - 1; i >= 0; i--) if ((ripples.get(i).age += dt) > .42f) ripples.remove(i);
            if (reveal < 1) {
                // The reveal lasts 0.45 s as a fade and 1.2 s as a wipe. applyStyle() pushes the
                // new progress to the card on every frame.
                reveal = Math.min(1, reveal + dt / (fadeReveal ? .45f : 1.2f));
                applyStyle();
                busy = true;
            }
            boolean occupied = false;
            for (Sticker sticker : stickers.values()) if (sticker.state == 5) { occupied = true; break; }
            // The bin stays up while a sticker peeled from the card is dragged outside it, while
            // any sticker is falling into the bin, and while the lid animation finishes.
            bin.to(dragging && peeled && bin.target > 0 || occupied || trashClosing ? 1 : 0);
            binHover.to(overBin || occupied || trashClosing ? 1 : 0);
            if (trashClosing) {
                // After a drop the lid animation runs at 60 frames per second up to frame 66 and
                // then resets to 0. finishTouch starts it at frame 30 or later, so closing takes
                // at most 0.6 s.
                trashFrame.set(Math.min(66, trashFrame.value + dt * 60));
                if (trashFrame.value >= 66) {
                    trashClosing = false;
                    trashFrame.set(0);
                }
                busy = true;
            } else {
                // When not closing, the frame springs toward 28 while a sticker hovers over the
                // bin and toward 0 otherwise.
                trashFrame.to(overBin ? 28 : 0);
                busy |= trashFrame.step(dt);
            }
            // A non-short-circuit OR, so every one of these springs steps on each frame.
            busy |= bin.step(dt) | binHover.step(dt) | squash.step(dt) | kickH.step(dt) | kickV.step(dt);
            card.setStickerImpact(squash.value);
            card.setStickerKick(Math.max(-1, Math.min(1, kickH.value)), Math.max(-1, Math.min(1, kickV.value)));
            rotX = card.getCardRotationX();
            rotY = card.getCardRotationY();
            for (WalletGiftCell cell : cells) {
                Sticker sticker = stickers.get(cell.nft.address);
                if (sticker != null) updateCell(cell, sticker);
            }
            invalidate();
            cardLayer.invalidate();
            patternLayer.invalidate();
            // The tick reposts while anything moves, a ripple is alive or a gesture is owned.
            // Otherwise it stops and clears lastFrame, so the next wake starts from the nominal
            // 1/60 s step.
            if (busy || !ripples.isEmpty() || ownsTouch) postOnAnimation(this);
            else lastFrame = 0;
        }
    };

    /**
     * Installed as a scroll listener. It restarts the tick only while the hint is active, so that
     * scrolling re-evaluates which cell is fully visible.
     */
    void wakeHint() {
        if (hintOn) wake();
    }

    private final RLottieDrawable trashDrawable;

    private final Rect visible = new Rect();

    /**
     * Keeps the current hint sticker while it is still in the list, fully visible and allowed.
     * Otherwise it picks the topmost fully visible eligible cell, and tops within 1 px count as a
     * tie that the leftmost cell wins.
     */
    private Sticker hintCandidate() {
        if (hintSticker != null && hintSticker.state == 0) {
            WalletGiftCell cell = cell(hintSticker);
            if (cell != null && fullyShown(cell) && allowed(hintSticker)) return hintSticker;
        }
        Sticker best = null;
        float top = 0, left = 0;
        for (WalletGiftCell cell : cells) {
            Sticker sticker = stickers.get(cell.nft.address);
            if (sticker == null || sticker.state != 0 || !allowed(sticker) || !cell.isAttachedToWindow() || !fullyShown(cell)) continue;
            RectF tile = tile(sticker);
            if (tile == null) continue;
            if (best == null || tile.top < top - 1 || Math.abs(tile.top - top) <= 1 && tile.left < left) { top = tile.top; left = tile.left; best = sticker; }
        }
        return best;
    }

    /**
     * A cell counts as fully shown when its visible rectangle on screen is within 1 px of its full
     * size.
     */
    private boolean fullyShown(WalletGiftCell cell) {
        return cell.isShown() && cell.getGlobalVisibleRect(visible) && visible.width() >= cell.getWidth() - 1 && visible.height() >= cell.getHeight() - 1;
    }

    /**
     * Updates the hint. It may switch to a new candidate, which resets the landing spot and the
     * clock. It computes that spot once the art exists, fades the list demo and the card outline
     * in or out, moves the demo to the right cell and places the bubbles. The outline can stay up
     * during a drag of the hint sticker (hintDragOn) after the hint itself is gone.
     */
    private boolean stepHint(float dt) {
        if (readOnly) return false;
        if (hintOn) {
            Sticker picked = hintCandidate();
            if (picked != null && picked != hintSticker) { hintSticker = picked; hintFit = null; hintClock = 0; }
        }
        Sticker sticker = this.hintSticker;
        WalletGiftCell cell = sticker == null ? null : cell(sticker);
        boolean drawn = hintOn && sticker != null && sticker.state == 0 && allowed(sticker) && cell != null && fullyShown(cell) && !menuOpen && !ownsTouch;
        if (sticker != null && (drawn || hintDragOn)) {
            sticker.bitmap();
            // The reserved spot is searched near (0.6w, 0.68h), the same default point toss()
            // uses. Computing it before the first drag lets the dashed outline show exactly where
            // a toss would land.
            if (hintFit == null && sticker.art != null) { hintFit = fitting(sticker, width * .6f, height * .68f, true); sticker.perched = false; }
        }
        hintDemo.to(drawn ? 1 : 0);
        outlineShow.to(drawn || hintDragOn ? hintFit != null && outlineOf(sticker) != null ? 1 : 0 : 0);
        boolean busy = hintDemo.step(dt) | outlineShow.step(dt);
        boolean active = hintDemo.value > .002f || outlineShow.value > .002f;
        if (active) hintClock += dt;
        else {
            hintClock = 0;
            // The reserved spot is kept while the hint can still come back, and dropped once both
            // the hint and the drag outline are gone.
            if (!hintOn && !hintDragOn) hintFit = null;
        }
        // The demo is handed to the cell only while the pose is visibly away from rest, so the
        // cell does not redraw it at rest.
        WalletGiftCell next = sticker != null && sticker.state == 0 && sticker.plain != null && hintDemo.value > .002f && posed() ? cell : null;
        if (demoCell != null && demoCell != next) demoCell.setHintDemo(false);
        demoCell = next;
        if (demoCell != null) demoCell.setHintDemo(true);
        updateHintBubbles(drawn && hintDemo.value > .5f ? cell : null);
        return busy || active;
    }

    private final float[] hintPose = new float[3];

    /**
     * Looping choreography for the demo, with age in seconds within a 2 s loop. [0] is a tilt that
     * rises from 0.45 to 0.82 s and falls from 1.3 to 1.72 s. [1] is a dip, from 0.6 to 0.92 s and
     * back from 1.18 to 1.46 s, with a small sine bump in between. [2] is a short pick between
     * 1.58 and 1.92 s. The array is shared, so callers read it before calling again.
     */
    private float[] hintPose(float age) {
        hintPose[0] = .9f * (ease(age, .45f, .82f) - ease(age, 1.3f, 1.72f));
        hintPose[1] = ease(age, .6f, .92f) - ease(age, 1.18f, 1.46f) + .035f * (float) Math.sin(Utilities.clamp01((age - .92f) / .26f) * Math.PI);
        hintPose[2] = ease(age, 1.58f, 1.7f) - ease(age, 1.7f, 1.92f);
        return hintPose;
    }

    /**
     * Smoothstep between start and end, clamped outside them. For example, age 0.635 with start
     * 0.45 and end 0.82 gives t = 0.5 and a result of 0.5.
     */
    private static float ease(float age, float start, float end) {
        float t = Utilities.clamp01((age - start) / (end - start));
        return t * t * (3 - 2 * t);
    }

    /**
     * Reports whether any pose component, scaled by the demo's fade, is at least 0.003, meaning
     * the cell has something visible to draw.
     */
    private boolean posed() {
        float[] pose = hintPose(hintClock % 2);
        return Math.max(pose[0], Math.max(pose[1], pose[2])) * Utilities.clamp01(hintDemo.value) >= .003f;
    }

    /**
     * Called by the cell while it draws, in the cell's own coordinates. It curls the plain bitmap
     * by the tilt and cross-fades to the outlined art as the dip grows (wet = 1.4 * dip), adding a
     * shadow while dipped. The size factor 288/268 makes the bitmap's 268-pixel content match the
     * image view.
     */
    void drawHintDemo(Canvas canvas, WalletGiftCell cell) {
        Sticker sticker = this.hintSticker;
        if (cell != demoCell || sticker == null || sticker.plain == null) return;
        paint.setShader(null);
        paint.setColorFilter(null);
        float amount = Utilities.clamp01(hintDemo.value);
        float[] pose = hintPose(hintClock % 2);
        float tilt = pose[0] * amount, dip = pose[1] * amount, pick = pose[2] * amount;
        View art = cell.imageView;
        float cx = cell.card.getLeft() + art.getLeft() + art.getWidth() / 2f;
        float cy = cell.card.getTop() + art.getTop() + art.getHeight() / 2f;
        float size = art.getWidth() * 288 / 268f * (1 + .07f * dip - .025f * pick);
        if (dip > .01f && sticker.shadow != null) {
            // The shadow bitmap is drawn with the same extent ratio as drawShadow, so it lines up
            // with the sticker.
            float ext = 176 * size / 128f / 2;
            float dy = cy + dp(2) * dip;
            rect.set(cx - ext, dy - ext, cx + ext, dy + ext);
            paint.setColor(0xFF000000);
            paint.setAlpha((int) (60 * dip));
            canvas.drawBitmap(sticker.shadow, null, rect, paint);
            paint.setColor(0xFFFFFFFF);
        }
        float wet = sticker.art == null ? 0 : Utilities.clamp01(1.4f * dip);
        float lift = cy - dp(5) * dip, angle = -5 * dip;
        if (wet < .99f) { paint.setAlpha(255); drawCurl(canvas, sticker.plain, cx, lift, size, tilt, 1, angle, .24f, .97f); }
        if (wet > .01f) { paint.setAlpha((int) (wet * 255)); drawCurl(canvas, sticker.art, cx, lift, size, tilt, 1, angle, .24f, .97f); }
        paint.setAlpha(255);
    }

    private final Spring hintDemo = new Spring(0, 260, 1), outlineShow = new Spring(0, 220, 1);
    private float hintClock;

    /**
     * Creates a bubble that points down and stays up until it is hidden. It is added to this
     * view's parent, 150 px tall at the top, and raised above the overlay, so callers only need to
     * translate it.
     */
    private HintView2 hintBubble(int text, boolean close) {
        final HintView2 view = new HintView2(getContext(), HintView2.DIRECTION_BOTTOM)
            .setMultilineText(true)
            .setInnerPadding(11, 6, close ? 15 : 11, 7)
            .setCloseButton(close)
            .setTextAlign(Layout.Alignment.ALIGN_NORMAL)
            .setRounding(12)
            .setDuration(-1);
        String name = LocaleController.getString(text);
        view.setMaxWidthPx(HintView2.cutInFancyHalf(name, view.getTextPaint()));
        view.setText(name);
        view.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        view.setTranslationZ(getTranslationZ() + 1);
        ((ViewGroup) getParent()).addView(view, LayoutHelper.createFrame(-1, 150, Gravity.TOP));
        return view;
    }

    /**
     * Moves the arrow to x and translates the bubble so that its bottom edge, and with it the
     * arrow tip, sits at y.
     */
    private static void pointHint(HintView2 view, float x, float y) {
        direct(view, HintView2.DIRECTION_BOTTOM);
        view.setJointPx(0, x - view.getPaddingLeft());
        view.setTranslationY(y - view.getLayoutParams().height);
        view.invalidate();
    }

    /**
     * Same as pointHint but with the arrow on top, so the bubble hangs below y.
     */
    private static void pointHintBelow(HintView2 view, float x, float y) {
        direct(view, HintView2.DIRECTION_TOP);
        view.setJointPx(0, x - view.getPaddingLeft());
        view.setTranslationY(y);
        view.invalidate();
    }

    /**
     * The view's tag caches the current direction, so setDirection and the joint reset run only
     * when the direction really changes.
     */
    private static void direct(HintView2 view, int direction) {
        if (!(view.getTag() instanceof Integer) || (int) view.getTag() != direction) {
            view.setTag(direction);
            view.setDirection(direction);
            view.setJointPx(1, 0);
        }
    }

    /**
     * Shows the drag hint bubble above the hint cell. If the user closed it with its close button
     * while it was wanted, the whole hint is dismissed for good. During a drag of the hint sticker
     * a second bubble points at the outline on the card, and it flips below the outline when it
     * would otherwise reach the status and action bars.
     */
    private void updateHintBubbles(WalletGiftCell cell) {
        if (!(getParent() instanceof ViewGroup)) return;
        RectF tile = cell == null ? null : tile(hintSticker);
        if (tile != null) {
            if (hintView == null) hintView = hintBubble(R.string.WalletGiftDragHint, true);
            else if (hintWanted && !hintView.shown()) { dismissHint(); return; }
            pointHint(hintView, tile.centerX(), tile.top + dp(4));
            if (!hintView.shown()) hintView.show();
            hintWanted = true;
        } else {
            hintWanted = false;
            if (hintView != null && hintView.shown()) hintView.hide();
        }
        if (hintDragOn && outlineShow.value > .5f && host != null && host.isCardShown() && hintOutline()) {
            if (dragTipView == null) dragTipView = hintBubble(R.string.WalletGiftDragHere, false);
            outlinePath.computeBounds(outlineBounds, true);
            float[] over = root(outlineBounds.centerX(), outlineBounds.top);
            // The 56dp allowance is room for the bubble above the outline; if it does not fit
            // under the bars, the bubble is placed under the outline's bottom edge instead.
            if (over[1] - dp(2) - dp(56) < AndroidUtilities.statusBarHeight + ActionBar.getCurrentActionBarHeight()) {
                float[] under = root(outlineBounds.centerX(), outlineBounds.bottom);
                pointHintBelow(dragTipView, under[0], under[1] + dp(2));
            } else pointHint(dragTipView, over[0], over[1] - dp(2));
            if (!dragTipView.shown()) dragTipView.show();
        } else if (dragTipView != null && dragTipView.shown()) dragTipView.hide();
    }

    /**
     * Turns every hint state off and sets the global flag in edit mode, so the hint does not
     * return.
     */
    private void dismissHint() {
        hintWanted = false;
        hintDragOn = false;
        hintOn = false;
        if (hintView != null && hintView.shown()) hintView.hide();
        if (!readOnly) MessagesController.getGlobalMainSettings().edit().putBoolean("walletcardstickerhint", true).apply();
        wake();
    }

    /**
     * Scales the unit outline to the sticker's drawn size at the reserved spot: size() times the
     * saved user scale, translated to the spot's face coordinates. The result lands in
     * outlinePath. It returns false until both the spot and the outline exist.
     */
    private boolean hintOutline() {
        Path shape = hintFit == null ? null : outlineOf(hintSticker);
        if (shape == null) return false;
        float scale = size() * hintFit[2];
        outlineMatrix.setScale(scale, scale);
        outlineMatrix.postTranslate(hintFit[0], hintFit[1]);
        shape.transform(outlineMatrix, outlinePath);
        return true;
    }

    // traces the contour of the opaque pixels and smooths it into a unit-sized path
    private Path outlineOf(Sticker sticker) {
        // The art is scaled down to 128 pixels, and pixels with alpha of 110 or more count as
        // solid. The seed is the first solid pixel in row-major order, so the pixel to its left is
        // empty and can serve as the first backtrack point. Only that blob's outer contour is
        // traced.
        if (sticker != null && sticker.outline == null && sticker.art != null) {
            final int size = 128;
            Bitmap small = Bitmap.createScaledBitmap(sticker.art, size, size, true);
            int[] pixels = new int[size * size];
            small.getPixels(pixels, 0, size, 0, 0, size, size);
            if (small != sticker.art) small.recycle();
            boolean[] solid = new boolean[size * size];
            int seed = -1;
            for (int i = 0; i < pixels.length; i++) {
                solid[i] = pixels[i] >>> 24 >= 110;
                if (seed < 0 && solid[i]) seed = i;
            }
            if (seed < 0) return null;
            // The 8 neighbours, listed clockwise on screen starting from the west. A
            // Moore-neighbour trace scans them clockwise from the backtrack cell for the next
            // solid pixel.
            final int[] dx = {-1, -1, 0, 1, 1, 1, 0, -1};
            final int[] dy = {0, -1, -1, -1, 0, 1, 1, 1};
            int x = seed % size, y = seed / size, startX = x, startY = y, prevX = x - 1, prevY = y, count = 0;
            float[] points = new float[512];
            for (int pass = 0; pass < 20000; pass++) {
                if (count * 2 + 2 > points.length) points = Arrays.copyOf(points, points.length * 2);
                points[count * 2] = x + .5f;
                points[count * 2 + 1] = y + .5f;
                count++;
                int blank = 0;
                for (; blank < 8; blank++) if (dx[blank] == prevX - x && dy[blank] == prevY - y) break;
                int nextX = x, nextY = y, nextBlank = blank;
                boolean walked = false;
                for (int scan = 1; scan <= 8; scan++) {
                    int nx = x + dx[(blank + scan) % 8], ny = y + dy[(blank + scan) % 8];
                    if (nx >= 0 && ny >= 0 && nx < size && ny < size && solid[ny * size + nx]) {
                        // The cell checked just before the hit is empty, so it becomes the
                        // backtrack for the next step.
                        walked = true; nextX = nx; nextY = ny; nextBlank = (blank + scan + 7) % 8;
                        break;
                    }
                }
                // The trace ends when it returns to the seed, when the pixel has no solid
                // neighbour at all, or after 20000 steps.
                if (!walked) break;
                prevX = x + dx[nextBlank];
                prevY = y + dy[nextBlank];
                x = nextX;
                y = nextY;
                if (x == startX && y == startY) break;
            }
            // Every second contour point becomes a knot, averaged with 3 neighbours on each side
            // (wrapping around the closed contour) and normalised to -0.5..0.5. For example, 9
            // points give 5 knots. Fewer than 3 knots give no outline.
            int keep = (count + 1) / 2;
            if (keep < 3) return null;
            float[] knots = new float[keep * 2];
            for (int i = 0; i < count; i += 2) {
                float mx = 0, my = 0;
                final int window = 3;
                for (int k = -window; k <= window; k++) {
                    int index = ((((i + k) % count) + count) % count) * 2;
                    mx += points[index];
                    my += points[index + 1];
                }
                knots[i] = mx / (window * 2 + 1) / size - .5f;
                knots[i + 1] = my / (window * 2 + 1) / size - .5f;
            }
            Path path = new Path();
            // Quadratic curves run between the midpoints of consecutive knots, with each knot as
            // the control point, giving a smooth closed loop that passes near every knot.
            path.moveTo((knots[0] + knots[2]) / 2, (knots[1] + knots[3]) / 2);
            for (int i = 1; i <= keep; i++) {
                int a = i % keep, b = (i + 1) % keep;
                path.quadTo(knots[a * 2], knots[a * 2 + 1], (knots[b * 2] + knots[a * 2]) / 2, (knots[b * 2 + 1] + knots[a * 2 + 1]) / 2);
            }
            path.close();
            sticker.outline = path;
            return path;
        }
        return sticker == null ? null : sticker.outline;
    }

    /**
     * Draws the reserved landing spot on the card: a faint white fill, then the same path stroked
     * twice, first wide and dark, then thin and white. The dash phase advances 18dp per second of
     * hintClock, so the dashes march along.
     */
    private void drawHintOutline(Canvas canvas) {
        float shown = Utilities.clamp01(outlineShow.value);
        if (shown < .01f || !hintOutline()) return;
        outlineFill.setAlpha((int) (22 * shown));
        canvas.drawPath(outlinePath, outlineFill);
        float dash = dp(6), gap = dp(4.5f), cycle = dash + gap;
        outlinePaint.setPathEffect(new DashPathEffect(new float[]{dash, gap}, cycle - (hintClock * dp(18)) % cycle));
        outlinePaint.setStrokeWidth(dp(3.2f));
        outlinePaint.setColor(Color.argb((int) (40 * shown), 0, 18, 48));
        canvas.drawPath(outlinePath, outlinePaint);
        outlinePaint.setStrokeWidth(dp(1.8f));
        outlinePaint.setColor(Color.argb((int) (180 * shown), 255, 255, 255));
        canvas.drawPath(outlinePath, outlinePaint);
    }

    /**
     * The drawn side, including a press swell of 4% that shrinks to 0.4% once realSize reaches 1.
     * For example, press 1 gives 1.04 before resizing starts and 1.004 after, so the handles
     * follow the real size while the user resizes.
     */
    private float selectionSize(Sticker sticker) {
        return size() * sticker.scale.value * sticker.user.value * (1 + .04f * sticker.press.value * (1 - .9f * sticker.realSize.value));
    }

    /**
     * Returns the first bound cell that is attached and shows this sticker's NFT, or null.
     */
    private WalletGiftCell cell(Sticker sticker) {
        for (WalletGiftCell cell : cells)
            if (cell.isAttachedToWindow() && cell.nft.address.equals(sticker.key)) return cell;
        return null;
    }

    private final Matrix tileTransform = new Matrix(), overlayTransform = new Matrix();

    /**
     * Maps the cell's bounds into overlay coordinates through both views' transforms to the root.
     * It returns null when the cell is not shown, when the overlay transform cannot be inverted,
     * or when the cell lies entirely above or below the overlay. Each call allocates a new RectF.
     */
    private RectF tile(Sticker sticker) {
        View cell = cell(sticker);
        if (cell == null || !cell.isShown()) return null;
        WalletCardComponent.transformToRoot(cell, tileTransform);
        WalletCardComponent.transformToRoot(this, overlayTransform);
        if (!overlayTransform.invert(overlayTransform)) return null;
        tileTransform.postConcat(overlayTransform);
        RectF result = new RectF(0, 0, cell.getWidth(), cell.getHeight());
        tileTransform.mapRect(result);
        return result.bottom <= 0 || result.top >= getHeight() ? null : result;
    }

    /**
     * The fraction of the cell's width that the sticker bitmap covers, scaled by 288/268 for the
     * bitmap margin. For example, a 100 px image in a 134 px cell gives about 0.80. It falls back
     * to 0.77 when the cell or its image has no width.
     */
    private float artShare(Sticker sticker) {
        WalletGiftCell cell = cell(sticker);
        return cell != null && cell.getWidth() > 0 && cell.imageView.getWidth() > 0 ? (float) cell.imageView.getWidth() / cell.getWidth() * 288f / 268f : .77f;
    }

    private final Matrix face = new Matrix(), inverse = new Matrix();

    /**
     * Refreshes width, height, face and inverse. local(), root(), size() and every placement
     * depend on this having succeeded, so callers bail out when it returns false (the card is not
     * laid out yet).
     */
    private boolean geometry() {
        width = card.getFrontFace().getWidth();
        height = card.getFrontFace().getHeight();
        return width > 0 && height > 0 && card.getFrontFaceTransform(this, face) && face.invert(inverse);
    }

    private float[] local(float x, float y) { float[] p = {x, y}; inverse.mapPoints(p); return p; }
    private float[] root(float x, float y) { float[] p = {x, y}; face.mapPoints(p); return p; }

    /**
     * Base sticker side at user scale 1: 23.1% of the face width. putOnCard and toCoordinates use
     * the same factor, so a saved width of 23.1 percent means user scale 1.
     */
    private float size() { return width * .231f; }
    /**
     * Vertical centre of the trash pill in overlay coordinates, 64dp above the navigation bar.
     */
    private float binY() { return getHeight() - dp(64) - AndroidUtilities.navigationBarHeight; }

    /**
     * Entry point for the menu and the host. A sticker on the card flies home when the card is
     * visible and snaps home at once otherwise; a list sticker that is allowed gets tossed. A
     * server sync is scheduled in every case.
     */
    void toggle(TL_wallet.nftItem nft) {
        if (!geometry()) return;
        Sticker sticker = ensure(nft);
        if (sticker.onCard()) {
            if (host.isCardShown()) home(sticker);
            else snapHome(sticker);
        } else if (sticker.state == 0 && allowed(sticker)) {
            toss(sticker);
        }
        changed();
    }

    /**
     * Returns the sticker to the list without a flight. It clears the colour if this sticker
     * supplied it, and bumps the cell from 0.93 back to 1 with an overshoot as the only feedback.
     */
    private void snapHome(Sticker sticker) {
        if (sticker.key.equals(styleKey)) clearStyle();
        sticker.perched = false;
        back(sticker);
        View cell = cell(sticker);
        if (cell != null) {
            cell.setScaleX(.93f); cell.setScaleY(.93f);
            cell.animate().scaleX(1).scaleY(1).setDuration(260).setInterpolator(new OvershootInterpolator(2)).start();
        }
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        save();
        wake();
    }

    /**
     * Opens the sticker's context menu. It first cancels the long press and hands the gesture back
     * to the parent, so nothing keeps dragging under the menu. The colour item appears when the
     * gift qualifies or is the current colour (so the colour can be removed). Dismissing the menu
     * clears touched and reopens touch handling.
     */
    void showMenu(WalletGiftCell cell) {
        removeCallbacks(longPress);
        menuOpen = true;
        ownsTouch = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        if (velocity != null) { velocity.recycle(); velocity = null; }
        cell.releaseIntoDrawnScale(150);
        Sticker sticker = ensure(cell.nft);
        // There is nothing to offer for an NFT that can't be a sticker and isn't on the card, so
        // the menu is skipped.
        if (!allowed(sticker) && !sticker.onCard()) { menuOpen = false; return; }
        ItemOptions menu = ItemOptions.makeOptions(fragment, cell, true);
        menu.setDimAlpha(0x33);
        if (colorAllowed(sticker) || sticker.key.equals(styleKey))
            menu.add(R.drawable.msg_colors, LocaleController.getString(sticker.key.equals(styleKey) ? R.string.WalletGiftRemoveColor : R.string.WalletGiftApplyColor), () -> toggleColor(sticker));
        menu.add(R.drawable.msg_sticker, LocaleController.getString(sticker.onCard() ? R.string.WalletGiftRemoveFromCard : R.string.WalletGiftAddToCard), () -> toggle(sticker.nft));
        menu.setOnDismiss(() -> { menuOpen = false; touched = null; wake(); });
        menu.show();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Called by the host for each motion event. The return value tells whether this view consumes
     * the event. A touch on a sticker resting on the card is owned at once. A touch on a list cell
     * stays pending, still returning false so the list can scroll, until pickUp fires or the
     * finger moves over the art. In read-only mode it never consumes.
     */
    boolean touch(MotionEvent event) {
        if (readOnly) return false;
        // While the card shows its back, only a gesture that already started is carried on.
        if (card.isBackFacing() && !ownsTouch && !pending) return false;
        // While the menu is open, after disposal or without geometry, the previous ownership
        // answer is kept so the gesture stream stays consistent.
        if (disposed || menuOpen || !geometry()) return ownsTouch;
        if (hintOn) wake();
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(longPress);
            removeCallbacks(pickUp);
            touched = null;
            peeled = handling = holding = dragging = pending = ownsTouch = false;
            pointerId = event.getPointerId(0);
            float eventX = event.getX(), eventY = event.getY();
            float[] point = local(eventX, eventY);
            // A handle of the selected sticker wins over any sticker beneath it. Otherwise the
            // highest resting sticker under the finger, in face coordinates, is taken, and
            // touching elsewhere clears the selection.
            handling = handleAt(eventX, eventY);
            touched = handling ? selected : stickerAt(point[0], point[1]);
            if (!handling && touched != selected) { selected = null; wake(); }
            fromCard = touched != null;
            // With nothing on the card under the finger, the first visible list cell containing
            // the point is used. onArt records whether the touch landed on its central art.
            if (touched == null) {
                for (Sticker sticker : stickers.values()) {
                    RectF tile = tile(sticker);
                    if (tile == null || !tile.contains(eventX, eventY)) continue;
                    if (allowed(sticker)) {
                        onArt = Math.abs(eventX - tile.centerX()) < tile.width() * .35f && Math.abs(eventY - tile.centerY()) < tile.height() * .35f;
                        touched = sticker;
                    }
                    break;
                }
            }
            // Only list stickers (state 0) and resting stickers (state 2) can be grabbed. A
            // sticker that is landing or flying is ignored.
            if (touched == null || touched.state != 0 && touched.state != 2) { touched = null; return false; }
            downX = eventX; downY = eventY; downTime = SystemClock.uptimeMillis();
            originalState = touched.state;
            originalX = touched.x.target;
            originalY = touched.y.target;
            originalAngle = touched.rotation.target;
            originalScale = touched.user.target;
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            velocity.addMovement(event);
            if (handling) {
                knobAngle = Float.NaN;
                knobDistance = Float.NaN;
                knobTotal = 0;
                knobBase = touched.rotation.target;
                snapped = false;
                touched.z = ++z;
                rotate(touched, eventX, eventY);
            } else {
                // A long press is armed only outside the handles: 450 ms on the card and 500 ms in
                // the list.
                postDelayed(longPress, fromCard ? 450 : 500);
            }
            if (fromCard) {
                ownsTouch = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                wake();
                return true;
            }
            pending = true;
            postDelayed(pickUp, 170);
            return false;
        } else if (ownsTouch || pending) {
            if (velocity != null) velocity.addMovement(event);
            int index = event.findPointerIndex(pointerId);
            boolean lifted = action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointerId;
            if (index < 0) {
                if (pending) abandon();
                else finishTouch(true, 0, 0);
                return true;
            }
            float eventX = event.getX(index), eventY = event.getY(index);
            // While pending, moving past the slop on a list sticker's art claims the gesture and
            // starts the drag right away. Any other move, for example a scroll that started beside
            // the art, or a lift, abandons it so the list keeps the gesture.
            if (pending) {
                if (action == MotionEvent.ACTION_MOVE && dist(eventX, eventY, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    if (onArt && touched.state == 0) {
                        claim();
                        startDrag(touched, eventX, eventY);
                        drag(touched, eventX, eventY);
                        wake();
                        return true;
                    }
                    abandon();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || lifted) {
                    abandon();
                }
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE && touched != null) {
                // In normal mode, moving past the slop cancels the long press and starts a drag of
                // a resting sticker or a list sticker. In hold or handle mode every move goes to
                // rotate().
                if (!holding && !handling) {
                    if (dist(eventX, eventY, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        removeCallbacks(longPress);
                        if (!dragging && (fromCard || touched.state == 0)) startDrag(touched, eventX, eventY);
                        if (dragging) drag(touched, eventX, eventY);
                    }
                } else rotate(touched, eventX, eventY);
                wake();
            }
            // A release reads the velocity in pixels per second for the tracked pointer;
            // finishTouch uses it for flicks and for the speed of the flight home.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || lifted) {
                float vx = 0, vy = 0;
                if (velocity != null) {
                    velocity.computeCurrentVelocity(1000);
                    vx = velocity.getXVelocity(pointerId);
                    vy = velocity.getYVelocity(pointerId);
                }
                finishTouch(action == MotionEvent.ACTION_CANCEL, vx, vy);
            }
            return true;
        }
        return ownsTouch;
    }

    /**
     * Takes the gesture over from a list cell. Child touches are cancelled and the parent is told
     * not to intercept, so the list stops scrolling.
     */
    private void claim() {
        pending = false;
        ownsTouch = true;
        removeCallbacks(pickUp);
        host.cancelChildTouches();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Gives a pending touch back to the list and clears everything armed at ACTION_DOWN.
     */
    private void abandon() {
        pending = false;
        removeCallbacks(pickUp);
        removeCallbacks(longPress);
        touched = null;
        if (velocity != null) { velocity.recycle(); velocity = null; }
        wake();
    }

    /**
     * Rotates and resizes around the sticker's centre in overlay coordinates. The first call
     * records the starting radius and scale. Once the finger's radius differs from that by more
     * than 5dp, realSize goes to 1. Scale is clamped between a floor of 32dp and 1.21 times the
     * base size.
     */
    private void rotate(Sticker sticker, float eventX, float eventY) {
        float[] origin = root(sticker.x.value, sticker.y.value);
        float radius = dist(eventX, eventY, origin[0], origin[1]);
        if (Float.isNaN(knobDistance)) { knobDistance = radius; knobScale = sticker.user.target; }
        if (Math.abs(radius - knobDistance) > dp(5)) sticker.realSize.with(700, 1).to(1);
        float floor = dp(32) / size();
        // Dragging a handle scales in proportion to the radius; for example, going from 60 to 90
        // px with scale 1 asks for 1.5, which clamps to 1.21. In hold mode the scale grows
        // linearly instead, by the full range between the floor and 1.21 per 110dp.
        final float sized = handling
            ? knobScale * radius / Math.max(1, knobDistance)
            : knobScale + (radius - knobDistance) / dp(110) * (1.21f - floor);
        sticker.user.with(900, 1).to(Math.max(floor, Math.min(1.21f, sized)));
        // Within 14dp of the centre the angle jumps around, so it is ignored and re-anchored on
        // the next move.
        if (radius < dp(14)) { knobAngle = Float.NaN; return; }
        float turn = (float) Math.toDegrees(Math.atan2(eventY - origin[1], eventX - origin[0]));
        // Turning accumulates as wrapped deltas, so crossing the plus or minus 180 degree line
        // does not spin the sticker around.
        if (!Float.isNaN(knobAngle)) knobTotal += angle(turn - knobAngle);
        knobAngle = turn;
        float free = knobBase + knobTotal;
        float ninety = 90 * Math.round(free / 90);
        // Snaps within 5 degrees of a multiple of 90, ticking once on entry. For example, 87
        // becomes 90, while 84 stays free.
        boolean hits = Math.abs(free - ninety) < 5;
        if (hits && !snapped) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        snapped = hits;
        sticker.rotation.with(900, .95f).to(hits ? ninety : free);
    }

    /**
     * Switches the sticker into dragging (state 3) in overlay coordinates. It clears the selection
     * and consumes the first-use hint, keeping the outline when the hint sticker itself is dragged
     * from the list. A sticker from the list starts at its cell's centre, sized to the cell's art
     * with the plain bitmap, and asks the host to bring the card into view.
     */
    private void startDrag(Sticker sticker, float eventX, float eventY) {
        selected = null;
        dragging = true;
        peeled = originalState == 2;
        if (hintOn) {
            hintDragOn = sticker == hintSticker && !peeled;
            hintWanted = false;
            hintOn = false;
            MessagesController.getGlobalMainSettings().edit().putBoolean("walletcardstickerhint", true).apply();
        }
        if (sticker.perched) { sticker.perched = false; sticker.user.with(420, .8f).to(1); }
        View parked = cell(sticker);
        if (parked != null) parked.animate().scaleX(1).scaleY(1).setDuration(220).start();
        overBin = false;
        float[] origin;
        if (peeled) {
            origin = root(sticker.x.value, sticker.y.value);
        } else {
            RectF tile = tile(sticker);
            if (tile == null) return;
            origin = new float[]{tile.centerX(), tile.centerY()};
            sticker.scale.with(500, .75f).set(tile.width() * artShare(sticker) / size());
            sticker.border.set(0);
            host.bringCard();
        }
        // dragX and dragY hold the finger's offset from the sticker's centre, so the sticker does
        // not jump under the finger when the drag starts.
        sticker.x.with(1100, .9f).set(origin[0]);
        sticker.y.with(1100, .9f).set(origin[1]);
        sticker.state = 3;
        sticker.z = ++z;
        sticker.border.to(1);
        sticker.lift.with(320, .75f).to(1);
        sticker.press.set(0);
        dragX = origin[0] - eventX;
        dragY = origin[1] - eventY;
        // For a sticker taken off the card the bin is shown at once, since it can be removed; a
        // sticker from the list cannot be dropped into the bin.
        bin.to(peeled ? 1 : 0);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Moves the drag target. The finger offset shrinks by 10% on each move, so the sticker
     * gradually centres under the finger. Only a sticker taken off the card can hover the bin,
     * when it is outside the card and within 78dp of the bin's centre.
     */
    private void drag(Sticker sticker, float eventX, float eventY) {
        dragX *= .9f; dragY *= .9f;
        float[] point = local(eventX + dragX, eventY + dragY);
        boolean inside = point[0] >= 0 && point[0] <= width && point[1] >= 0 && point[1] <= height;
        boolean onBin = peeled && !inside && dist(eventX, eventY, getWidth() / 2f, binY()) < dp(78);
        if (onBin != overBin) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        overBin = onBin;
        bin.to(peeled && !inside ? 1 : 0);
        binHover.to(onBin ? 1 : 0);
        sticker.x.to(onBin ? binIconX() : eventX + dragX);
        sticker.y.to(onBin ? binY() - dp(46) : eventY + dragY);
        RectF tile = tile(sticker);
        float cellSize = tile == null ? size() : tile.width();
        // Over the bin the sticker shrinks to 38dp. On the card it is 24% larger than its base
        // size. Off the card it tracks roughly the cell's art size.
        sticker.scale.to(onBin ? dp(38) / size() : 1.24f * (inside ? 1 : cellSize * .77f / size()));
        if (peeled) {
            // A sticker taken off the card keeps its original angle while over the card and
            // straightens to 0 outside it, each by the shorter way round.
            float goal = inside ? originalAngle : 0;
            sticker.rotation.with(260, .9f).to(sticker.rotation.value + angle(goal - sticker.rotation.value));
        }
    }

    boolean isInteracting() {
        return ownsTouch;
    }

    /**
     * Ends a gesture. A cancelled drag of a resting sticker goes back to its old spot, and a
     * cancelled drag from the list flies home. A drop on the bin starts the throw-away animation.
     * A drop on the card lands where released, and a flick lands at a searched spot. Any other
     * drop flies home. A release after a hold normalises the angles, and a plain tap opens the
     * collectible or selects the sticker.
     */
    private void finishTouch(boolean cancel, float vx, float vy) {
        getParent().requestDisallowInterceptTouchEvent(false);
        removeCallbacks(longPress);
        removeCallbacks(pickUp);
        // Kept for home(), which picks a faster flight after a hard downward release.
        releaseVelocityY = vy;
        if (dragging) host.onDragFinished();
        Sticker sticker = touched;
        if (sticker != null) {
            View parked = cell(sticker);
            if (parked != null) parked.animate().scaleX(1).scaleY(1).setDuration(220).start();
            if (dragging) {
                if (cancel && originalState == 2) {
                    float[] now = local(sticker.x.value, sticker.y.value);
                    sticker.user.to(originalScale);
                    sticker.rotation.to(originalAngle);
                    place(sticker, now, new float[]{originalX, originalY, originalScale}, false);
                } else if (cancel) {
                    home(sticker);
                } else if (overBin) {
                    sticker.state = 5;
                    sticker.z = ++z;
                    sticker.added = 0;
                    trashClosing = true;
                    // The lid animation starts at frame 30 or further along, so closing is never
                    // shorter than that last stretch.
                    trashFrame.set(Math.max(30, trashFrame.value));
                    sticker.x.with(500, .9f).to(binIconX());
                    sticker.y.with(500, .9f).to(binY());
                    sticker.scale.with(240, .95f).to(0);
                    sticker.lift.to(0);
                    sticker.rotation.to(0);
                    if (sticker.key.equals(styleKey)) clearStyle();
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                } else {
                    float[] finalPoint = local(sticker.x.value, sticker.y.value);
                    boolean landsOnCard = finalPoint[0] >= 0 && finalPoint[0] <= width && finalPoint[1] >= 0 && finalPoint[1] <= height;
                    // A flick needs a sticker from the list and a speed above 700dp/s, and must
                    // either end over the card or move upward faster than 600dp/s. Fast upward
                    // throws released below the card still land.
                    boolean flick = !peeled && (float) Math.hypot(vx, vy) > dp(700) && (landsOnCard || vy < -dp(600));
                    float[] free = null;
                    if (landsOnCard) free = fitting(sticker, finalPoint[0], finalPoint[1], false);
                    // A flick overrides a plain drop. The spot search starts from the point the
                    // sticker would reach 80 ms later, clamped to the face.
                    if (flick) free = fitting(sticker, Math.max(0, Math.min(width, finalPoint[0] + vx * .08f)), Math.max(0, Math.min(height, finalPoint[1] + vy * .08f)), true);
                    if (free != null) place(sticker, finalPoint, free, false);
                    else home(sticker);
                    if (free != null) {
                        sticker.flewIn = flick;
                        if (flick) {
                            sticker.x.with(260, .8f);
                            sticker.y.with(260, .8f);
                        }
                    }
                }
            } else if (holding || handling) {
                sticker.press.with(380, .62f).to(0);
                // Values and targets are wrapped into the range -180..180 after a twist, so the
                // saved rotation stays bounded.
                sticker.rotation.value = angle(sticker.rotation.value);
                sticker.rotation.target = angle(sticker.rotation.target);
            } else if (!cancel) {
                if (!fromCard) ((WalletActivity) fragment).openWalletCollectible(sticker.nft);
                else {
                    selected = sticker;
                    sticker.scale.velocity += 3;
                    sticker.z = ++z;
                    sticker.playOnce = true;
                    sticker.playStarted = false;
                    sticker.image.setAllowStartLottieAnimation(true);
                    sticker.image.startAnimation();
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
            }
        }
        if (velocity != null) { velocity.recycle(); velocity = null; }
        // Only drags, holds and handle gestures can change a placement, so plain taps do not
        // schedule a server sync.
        if (sticker != null && (dragging || holding || handling)) changed();
        hintDragOn = peeled = overBin = handling = holding = dragging = pending = ownsTouch = false;
        touched = null;
        bin.to(0);
        binHover.to(0);
        save();
        wake();
    }

    /**
     * The card's text and control regions, each grown by 1.2% of the face width. fitting() treats
     * them as areas to keep stickers away from. Region 2 gets a further 3.5% on its left side.
     */
    private ArrayList<RectF> obstacles() {
        ArrayList<RectF> regions = card.getStickerObstacles();
        float margin = width * .012f;
        for (RectF region : regions) region.inset(-margin, -margin);
        regions.get(2).left -= width * .035f;
        return regions;
    }

    /**
     * Distance from a point to the nearest point of a rectangle; 0 inside it.
     */
    private static float distanceTo(RectF region, float x, float y) {
        return dist(x, y, Math.max(region.left, Math.min(region.right, x)), Math.max(region.top, Math.min(region.bottom, y)));
    }

    // scans a grid of spots and picks the best-scored one that fits between the card text and other stickers
    private float[] fitting(Sticker self, float hintX, float hintY, boolean random) {
        // A plain drop keeps the release point and the current scale exactly. Only tosses and
        // flicks search for a spot.
        if (!random) {
            self.perched = false;
            return new float[]{hintX, hintY, self.user.target};
        }
        ArrayList<RectF> avoid = obstacles();
        float floor = dp(32) / size(), top = self.user.target;
        self.perched = false;
        ArrayList<Sticker> others = new ArrayList<>();
        for (Sticker sticker : stickers.values()) if (sticker != self && sticker.onCard()) others.add(sticker);
        boolean hinted = !Float.isNaN(hintX) && !Float.isNaN(hintY);
        // Tossing the hint sticker onto an empty card reuses the spot the dashed outline showed.
        if (!hinted && self == hintSticker && hintFit != null && others.isEmpty()) return hintFit.clone();
        if (!hinted) { hintX = width * .6f; hintY = height * .68f; }
        // The seed mixes the key, the number of other stickers and a time bucket of 0.4 s, so
        // repeated searches inside one bucket give the same result.
        Random dice = new Random((long) self.key.hashCode() * 7919 + others.size() * 31L + System.nanoTime() / 400_000_000L);
        float tightness = .05f + dice.nextFloat() * .04f;
        float wantX = width * (.5f + (dice.nextFloat() - .5f) * .08f);
        float wantY = height * (.55f + (dice.nextFloat() - .5f) * .08f);
        float margin = size() * floor * .5f;
        float best = -Float.MAX_VALUE;
        float[] result = null;
        // Every 5dp grid point inside the margin is tried. cap is the largest user scale that fits
        // there. It is limited by crowding (1 minus tightness per other sticker, not below 0.74,
        // times the current scale), by the distance to the edge, by the distance to the obstacles
        // and by each other sticker's distance minus its scale. For example, with 3 others and
        // tightness 0.07 the crowding limit is 0.79.
        for (float y = margin; y <= height - margin; y += dp(5))
            for (float x = margin; x <= width - margin; x += dp(5)) {
                float edge = Math.min(Math.min(x, width - x), Math.min(y, height - y));
                float cap = Math.max(.74f, 1 - others.size() * tightness) * top;
                cap = Math.min(cap, edge / (size() * .5f));
                float room = Float.MAX_VALUE;
                for (RectF area : avoid) room = Math.min(room, distanceTo(area, x, y));
                cap = Math.min(cap, room / (size() * .44f));
                for (Sticker other : others) {
                    cap = Math.min(cap, dist(x, y, other.x.target, other.y.target) / (size() * .29f) - other.user.target);
                }
                // Near an edge the cap loses up to 10%: the factor is 0.9 when the sticker would
                // touch the edge, reaching 1 once it has 14dp to spare.
                cap *= .9f + .1f * Utilities.clamp01((edge - size() * .5f * cap) / dp(14));
                if (cap < floor) continue;
                float score;
                // On an empty card the score prefers large spots near a point pulled 20% of the
                // way from (0.6w, 0.68h) toward the hint. For example, a hint at the right edge
                // moves that point to 0.68w.
                if (others.isEmpty()) {
                    float nearX = width * .6f + (hintX - width * .6f) * .2f, nearY = height * .68f + (hintY - height * .68f) * .2f;
                    score = 1.1f * cap * size() - .45f * dist(x, y, nearX, nearY) + dice.nextFloat() * dp(5);
                } else {
                    float sx = x * cap * cap, sy = y * cap * cap, sw = cap * cap, near = Float.MAX_VALUE, pile = 0;
                    for (Sticker other : others) {
                        near = Math.min(near, dist(x, y, other.x.target, other.y.target) - size() * .4f * (other.user.target + cap));
                        float heavy = other.user.target * other.user.target;
                        sx += other.x.target * heavy; sy += other.y.target * heavy; sw += heavy;
                        pile += Math.max(0, 1 - Math.abs(other.x.target - x) / (size() * .12f)) + Math.max(0, 1 - Math.abs(other.y.target - y) / (size() * .12f));
                    }
                    // Overlap is punished 2.5 times harder than clearance is rewarded, and
                    // clearance counts only up to 0.3 of the base size.
                    near = near < 0 ? near * 2.5f : Math.min(near, size() * .3f);
                    score = 1.2f * near
                        + .9f * cap * size()
                        + .2f * Math.min(Math.min(edge, room), size())
                        - .35f * dist(sx / sw, sy / sw, wantX, wantY)
                        - .08f * pile * size()
                        - .04f * dist(x, y, width * .5f, height * .55f)
                        + dice.nextFloat() * dp(10)
                        - (hinted ? .04f * dist(x, y, hintX, hintY) : 0);
                }
                if (score > best) { best = score; result = new float[]{x, y, cap}; }
            }
        return result;
    }

    /**
     * Sends a list sticker to the card from its cell's position. When no spot fits, or the cell is
     * not visible, the cell wiggles and the sticker stays in state 0; toggleColor checks that
     * state to undo its colour choice.
     */
    private void toss(Sticker sticker) {
        host.showCardFor(2600);
        if (!geometry()) return;
        float[] spot = fitting(sticker, Float.NaN, Float.NaN, true);
        RectF tile = tile(sticker);
        if (spot == null || tile == null) {
            WalletGiftCell cell = cell(sticker);
            if (cell != null) cell.animate().rotation(3).setDuration(90).withEndAction(() -> cell.animate().rotation(0).setDuration(120).start()).start();
            return;
        }
        // The sticker starts at the size of the cell's art, lifted and without an outline, so it
        // appears to leave the cell.
        sticker.scale.set(tile.width() * artShare(sticker) / size());
        sticker.border.set(0);
        sticker.lift.set(1);
        place(sticker, local(tile.centerX(), tile.centerY()), spot, true);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Starts a landing (state 1) from `from` to `to`, both in face coordinates. The first
     * placement stamps the sticker and may evict older ones. A flick uses soft position springs
     * and adds an arc sideways and upward through the arc velocities. The curl direction follows
     * the travel, and the curl unrolls slowly from 0.9 so that the slap fires near the end.
     */
    private void place(Sticker sticker, float[] from, float[] to, boolean flick) {
        if (sticker.added == 0) {
            sticker.added = ++addedCounter;
            evictOverLimit(sticker);
        }
        sticker.state = 1;
        sticker.slapped = false;
        sticker.ring = false;
        sticker.contact = false;
        sticker.flewIn = flick;
        sticker.tossed = flick;
        sticker.z = ++z;
        sticker.arcX.set(0);
        sticker.arcY.set(0);
        sticker.x.with(flick ? 150 : 500, flick ? .82f : 1).set(from[0]).to(to[0]);
        sticker.y.with(flick ? 150 : 500, flick ? .82f : 1).set(from[1]).to(to[1]);
        sticker.user.to(to[2]);
        sticker.scale.with(300, .5f).to(1);
        sticker.lift.with(flick ? 110 : 150, .9f).to(0);
        sticker.border.to(1);
        sticker.press.to(0);
        float dx = to[0] - from[0], dy = to[1] - from[1];
        float length = Math.max(1, (float) Math.hypot(dx, dy));
        sticker.curlX = length > dp(6) ? dx / length : 0;
        sticker.curlY = length > dp(6) ? dy / length : 1;
        sticker.curl.set(.9f).to(0);
        if (flick) {
            float arc = Math.min(dp(110), .32f * length);
            // side picks which way the arc bows, depending on whether the sticker travels left or
            // right.
            float side = dx < 0 ? 1 : -1;
            sticker.arcX.set(0).velocity = -dy / length * arc * side * 20;
            sticker.arcY.set(0).velocity = (dx / length * arc * side - .5f * arc) * 20;
        }
        save();
        wake();
    }

    /**
     * Keeps at most 10 stickers on the card. When 10 or more others are already there, the oldest
     * are sent home until, with the newcomer, 10 remain. For example, 10 others give ahead = 1,
     * and the single oldest leaves.
     */
    private void evictOverLimit(final Sticker survivor) {
        final ArrayList<Sticker> older = new ArrayList<>();
        for (Sticker sticker : stickers.values()) if (sticker != survivor && sticker.onCard()) older.add(sticker);
        if (older.size() < 10) return;
        older.sort(Comparator.comparingLong(sticker -> sticker.added));
        int ahead = older.size() - 10 + 1;
        for (int i = 0; i < ahead; i++) {
            Sticker sticker = older.get(i);
            if (host.isCardShown()) home(sticker);
            else snapHome(sticker);
        }
        changed();
    }

    /**
     * Starts the flight home (state 4). Positions on the card are converted to overlay coordinates
     * first. The flight takes 0.32 s after a downward release faster than 650dp/s and 0.44 s
     * otherwise; the stored velocity is used only once. The cell's running animation is cancelled
     * and its current scale recorded as the starting point of the fade.
     */
    private void home(Sticker sticker) {
        sticker.added = 0;
        if (sticker.key.equals(styleKey)) clearStyle();
        if (sticker.onCard()) {
            float[] point = root(sticker.x.value, sticker.y.value);
            sticker.x.set(point[0]); sticker.y.set(point[1]);
        }
        sticker.state = 4;
        sticker.homeT = 0;
        sticker.homeX = sticker.x.value;
        sticker.homeY = sticker.y.value;
        sticker.homeScale = sticker.scale.value * sticker.user.value;
        sticker.homeAngle = sticker.rotation.value;
        sticker.homeDuration = releaseVelocityY > dp(650) ? .32f : .44f;
        releaseVelocityY = 0;
        WalletGiftCell waiting = cell(sticker);
        if (waiting != null) { waiting.animate().cancel(); waiting.takeDrawnScale(); }
        sticker.homeCell = waiting == null ? 1 : waiting.getScaleX();
        RectF tile = tile(sticker);
        if (tile != null) {
            float dx = tile.centerX() - sticker.homeX, dy = tile.centerY() - sticker.homeY;
            float length = (float) Math.hypot(dx, dy);
            sticker.curlX = length > dp(6) ? dx / length : 0;
            sticker.curlY = length > dp(6) ? dy / length : 1;
        }
        sticker.press.set(0);
        sticker.user.set(1);
        sticker.z = ++z;
        save();
        wake();
    }

    /**
     * Puts the sticker back in the list (state 0) with every visible spring reset and the cell's
     * scale restored, so the next peel starts clean.
     */
    private void back(Sticker sticker) {
        sticker.state = 0;
        sticker.added = 0;
        sticker.scale.set(1);
        sticker.user.set(1);
        sticker.rotation.set(0);
        sticker.border.set(0);
        sticker.lift.set(0);
        sticker.curl.set(0);
        View cell = cell(sticker);
        if (cell != null) {
            cell.animate().cancel();
            cell.setScaleX(1); cell.setScaleY(1);
        }
    }

    /**
     * Begins a colour transition from whatever is shown now. A null sticker fades the colour out.
     * A sticker wipes its colour in from its target position.
     */
    private void startReveal(Sticker sticker, boolean fade) {
        oldStyle = shownStyle;
        shownStyle = sticker;
        reveal = 0;
        fadeReveal = fade;
        if (sticker != null) { revealX = sticker.x.target / width; revealY = sticker.y.target / height; }
        wake();
    }

    private void clearStyle() {
        pendingStyle = null;
        styleKey = null;
        startReveal(null, true);
        save();
        changed();
    }

    /**
     * Writes each sticker on the card as JSON, with x and y as fractions of the face size so the
     * layout survives resizing, and removes entries for all other stickers. Nothing is written
     * before layout, because normalising needs the face size.
     */
    private void save() {
        if (readOnly) return;
        if (width <= 0 || height <= 0) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (Sticker sticker : stickers.values()) {
            if (sticker.onCard()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("x", sticker.x.target / width);
                    json.put("y", sticker.y.target / height);
                    json.put("r", sticker.rotation.target);
                    json.put("s", sticker.user.target);
                    json.put("q", sticker.perched);
                    editor.putString(sticker.key, json.toString());
                } catch (Exception ignored) {
                }
            } else {
                editor.remove(sticker.key);
            }
        }
        if (styleKey == null) editor.remove("style");
        else editor.putString("style", styleKey);
        editor.apply();
    }

    /**
     * Applies a sticker's saved placement once, from the tick after geometry is known. A server
     * card has priority, and the preferences then supply only the perched flag. Otherwise the JSON
     * from the preferences is used. Malformed JSON leaves the sticker in the list. The colour is
     * applied without animation if this sticker supplies it.
     */
    private void restore(Sticker sticker) {
        if (sticker.restored) return;
        sticker.restored = true;
        String stored = readOnly ? null : prefs.getString(sticker.key, null);
        if (serverCard != null) {
            TL_wallet.cardSticker onCard = serverSticker(sticker.key);
            if (onCard != null) putOnCard(sticker, onCard.coordinates, perched(stored));
            return;
        }
        if (stored == null) return;
        try {
            JSONObject json = new JSONObject(stored);
            sticker.user.set((float) json.optDouble("s", 1));
            sticker.rotation.set((float) json.optDouble("r", 0));
            sticker.perched = json.optBoolean("q");
            float[] point = {(float) json.getDouble("x") * width, (float) json.getDouble("y") * height, sticker.user.target};
            sticker.x.set(point[0]); sticker.y.set(point[1]); sticker.user.set(point[2]);
            sticker.state = 2;
            sticker.z = ++z;
            sticker.border.set(1);
            if (sticker.added == 0) sticker.added = ++addedCounter;
        } catch (Exception ignored) {
            return;
        }
        if (sticker.key.equals(styleKey)) { shownStyle = sticker; oldStyle = sticker; reveal = 1; applyStyle(); }
    }

    /**
     * Reads only the perched flag from a stored entry; a missing or unreadable entry gives false.
     */
    private static boolean perched(String stored) {
        if (stored == null) return false;
        try { return new JSONObject(stored).optBoolean("q"); } catch (Exception ignored) { return false; }
    }

    /**
     * Places a sticker from server coordinates, given in percent of the face. w / 23.1 inverts
     * toCoordinates, so w = 27.72 gives user scale 1.2. All transient springs are reset and the
     * sticker rests (state 2) at once.
     */
    private void putOnCard(Sticker sticker, TL_stories.MediaAreaCoordinates area, boolean perched) {
        sticker.user.set((float) (area.w / 23.1f));
        sticker.rotation.set(angle((float) area.rotation));
        sticker.perched = perched;
        sticker.x.set((float) area.x / 100f * width);
        sticker.y.set((float) area.y / 100f * height);
        sticker.scale.set(1);
        sticker.lift.set(0);
        sticker.curl.set(0);
        sticker.arcX.set(0);
        sticker.arcY.set(0);
        sticker.press.set(0);
        sticker.state = 2;
        sticker.z = ++z;
        sticker.border.set(1);
        if (sticker.added == 0) sticker.added = ++addedCounter;
        if (sticker.key.equals(styleKey)) { shownStyle = sticker; oldStyle = sticker; reveal = 1; applyStyle(); }
    }

    /**
     * Uses the cached full user when one exists, and loads it otherwise. A user with no wallet
     * card is treated as an empty card.
     */
    private void loadCard() {
        int account = fragment.getCurrentAccount();
        MessagesController controller = MessagesController.getInstance(account);
        long id = UserConfig.getInstance(account).getClientUserId();
        TLRPC.UserFull full = controller.getUserFull(id);
        if (full != null) { applyCard(full.wallet_card == null ? new TL_wallet.card() : full.wallet_card); return; }
        controller.loadFullUser(controller.getUser(id), 0, true, user -> AndroidUtilities.runOnUIThread(() -> {
            if (!disposed && user != null) applyCard(user.wallet_card == null ? new TL_wallet.card() : user.wallet_card);
        }));
    }

    private TL_wallet.cardSticker serverSticker(String key) {
        if (serverCard == null || serverCard.stickers == null) return null;
        for (TL_wallet.cardSticker cardSticker : serverCard.stickers)
            if (cardSticker.nft != null && key.equals(cardSticker.nft.address)) return cardSticker;
        return null;
    }

    /**
     * Merges a server card. Its signature is always recorded, but the merge itself is skipped
     * while local edits are unsent, a request is in flight or a gesture is owned. If the server's
     * colour equals the local one, the colour is left untouched (colorOnly). Read-only mode shows
     * the colour at once, and positions come through restore() in the tick.
     */
    private void applyCard(TL_wallet.card card) {
        serverCard = card;
        serverSignature = signature(card);
        if (dirty || syncRequestId != 0 || ownsTouch) return;
        String wanted = card.bg_nft_item == null ? null : card.bg_nft_item.address;
        boolean colorOnly = TextUtils.equals(wanted, styleKey);
        if (!colorOnly) {
            styleKey = wanted;
            pendingStyle = null;
        }
        if (card.stickers != null) for (TL_wallet.cardSticker cardSticker : card.stickers) {
            TL_wallet.nftItem nft = cardSticker.nft;
            if (nft != null && nft.gift != null) ensure(nft);
        }
        if (readOnly) {
            Sticker picked = card.bg_nft_item == null || card.bg_nft_item.gift == null ? null : ensure(card.bg_nft_item);
            oldStyle = picked; shownStyle = picked; reveal = 1;
            applyStyle();
            wake();
            return;
        }
        if (!geometry()) { wake(); return; }
        // applying stops changed() from scheduling a send of state that merely mirrors the server.
        applying = true;
        for (Sticker sticker : ordered()) {
            // Stickers not yet restored are handled later by restore(), and those mid-drag or
            // mid-flight are left alone.
            if (!sticker.restored || sticker.state == 3 || sticker.state == 4 || sticker.state == 5) continue;
            TL_wallet.cardSticker wanted2 = serverSticker(sticker.key);
            if (wanted2 == null) { if (sticker.onCard()) home(sticker); continue; }
            if (sticker.onCard() && coordinates(sticker).equals(format(wanted2.coordinates))) continue;
            putOnCard(sticker, wanted2.coordinates, sticker.perched);
        }
        // Resting stickers are renumbered in the server's list order, so the draw order, and
        // therefore localSignature, match the server's order.
        if (card.stickers != null) for (TL_wallet.cardSticker stored : card.stickers) {
            Sticker sticker = stored.nft == null ? null : stickers.get(stored.nft.address);
            if (sticker == null || sticker.state != 2) continue;
            sticker.z = ++z;
        }
        if (!colorOnly) {
            final Sticker picked = styleKey == null ? null : stickers.get(styleKey);
            if (picked != null && picked.onCard()) startReveal(picked, false);
            else startReveal(null, true);
        }
        applying = false;
        save();
        wake();
    }

    /**
     * Debounces server sync: every change restarts a 1.5 s timer for sendCard.
     */
    private void changed() {
        if (readOnly || applying) return;
        dirty = true;
        AndroidUtilities.cancelRunOnUIThread(sendCard);
        AndroidUtilities.runOnUIThread(sendCard, 1500);
    }

    private final Runnable sendCard = this::sendCard;

    /**
     * Sends the stickers on the card in draw order, plus the colour if it qualifies. While a
     * gesture is owned or geometry is missing it retries every second, unless disposed. It does
     * nothing when the local signature already equals the server's. The cached user is updated
     * before the request goes out.
     */
    private void sendCard() {
        if (!dirty || syncRequestId != 0) return;
        if (!disposed && (ownsTouch || !geometry())) { AndroidUtilities.runOnUIThread(sendCard, 1000); return; }
        if (localSignature().equals(serverSignature)) { dirty = false; return; }
        TL_wallet.setCardStickers request = new TL_wallet.setCardStickers();
        for (Sticker sticker : ordered()) {
            if (!sticker.onCard()) continue;
            TL_wallet.inputWalletCardSticker input = new TL_wallet.inputWalletCardSticker();
            input.nft_address = sticker.key;
            input.coordinates = toCoordinates(sticker);
            request.stickers.add(input);
            if (sticker.key.equals(styleKey) && colorAllowed(sticker)) request.bg_nft_address = sticker.key;
        }
        dirty = false;
        final int account = fragment.getCurrentAccount();
        final TL_wallet.card previous = serverCard;
        updateUserFull(account, localCard(request));
        syncRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (reply, error) -> {
            syncRequestId = 0;
            if (reply != null) {
                updateUserFull(account, reply);
                if (disposed) return;
                // If more edits came in while waiting, the reply becomes the new baseline and
                // those edits are sent right away; otherwise the reply is merged.
                if (dirty) { serverCard = reply; serverSignature = signature(reply); sendCard(); }
                else applyCard(reply);
            } else {
                // On failure the cached user is restored to the previous card, local changes are
                // dropped and the last server card is merged back in.
                if (previous != null) updateUserFull(account, previous);
                if (disposed) return;
                if (error != null) BulletinFactory.of(fragment).showForError(error);
                dirty = false;
                if (serverCard != null) applyCard(serverCard);
            }
        });
    }

    /**
     * Builds the card the server is expected to return for this request, keeping the address and
     * balance of the last server card, so the cached user can be updated before the reply.
     */
    private TL_wallet.card localCard(TL_wallet.setCardStickers request) {
        TL_wallet.card result = new TL_wallet.card();
        if (serverCard != null) {
            result.address = serverCard.address;
            result.balance = serverCard.balance;
        }
        for (TL_wallet.inputWalletCardSticker input : request.stickers) {
            Sticker sticker = stickers.get(input.nft_address);
            if (sticker == null || sticker.nft == null) continue;
            TL_wallet.cardSticker stored = new TL_wallet.cardSticker();
            stored.nft = sticker.nft;
            stored.coordinates = input.coordinates;
            result.stickers.add(stored);
            if (input.nft_address.equals(request.bg_nft_address)) result.bg_nft_item = sticker.nft;
        }
        return result;
    }

    /**
     * Replaces the wallet card on the cached full user and persists it. It does nothing when that
     * user is not cached.
     */
    private static void updateUserFull(int account, TL_wallet.card card) {
        long id = UserConfig.getInstance(account).getClientUserId();
        TLRPC.UserFull full = MessagesController.getInstance(account).getUserFull(id);
        if (full == null) return;
        full.wallet_card = card;
        MessagesStorage.getInstance(account).updateUserInfo(full, false);
    }

    /**
     * Converts a placement to percentages of the face, rounded to two decimals. w and h are the
     * base side times the user scale, over the width and the height. The rotation is normalised to
     * 0..360; for example, -30 degrees becomes 330.
     */
    private TL_stories.MediaAreaCoordinates toCoordinates(Sticker sticker) {
        TL_stories.MediaAreaCoordinates area = new TL_stories.TL_mediaAreaCoordinates();
        float pixels = size() * sticker.user.target;
        area.x = round(sticker.x.target / width * 100);
        area.y = round(sticker.y.target / height * 100);
        area.w = round(pixels / width * 100);
        area.h = round(pixels / height * 100);
        float turn = sticker.rotation.target % 360;
        area.rotation = round(turn < 0 ? turn + 360 : turn);
        return area;
    }

    /**
     * Rounds to two decimals, half up; for example, 45.675 becomes 45.68.
     */
    private static double round(float value) {
        return Math.round(value * 100) / 100.0;
    }

    private String coordinates(Sticker sticker) {
        return format(toCoordinates(sticker));
    }

    /**
     * Fixed-locale text of x, y, w and rotation, so local and server placements compare equal when
     * their rounded values match. h is left out.
     */
    private static String format(TL_stories.MediaAreaCoordinates area) {
        return area == null ? "" : String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", area.x, area.y, area.w, area.rotation % 360);
    }

    /**
     * Same shape as signature(): key and coordinates for each sticker on the card in draw order,
     * then the background key if it qualifies.
     */
    private String localSignature() {
        StringBuilder builder = new StringBuilder();
        String bg = null;
        for (Sticker sticker : ordered()) {
            if (!sticker.onCard()) continue;
            builder.append(sticker.key).append(':').append(coordinates(sticker)).append(';');
            if (sticker.key.equals(styleKey) && colorAllowed(sticker)) bg = sticker.key;
        }
        return builder.append("bg:").append(bg).toString();
    }

    private static String signature(TL_wallet.card card) {
        StringBuilder builder = new StringBuilder();
        if (card.stickers != null) for (TL_wallet.cardSticker sticker : card.stickers) {
            if (sticker.nft != null)
                builder.append(sticker.nft.address).append(':').append(format(sticker.coordinates)).append(';');
        }
        return builder.append("bg:").append(card.bg_nft_item == null ? null : card.bg_nft_item.address).toString();
    }

    /**
     * Packs the transition for the card: the old and new palettes (3 floats each), the wipe
     * centre, the eased progress and the fade flag, then both backdrops through putBackdrop. A
     * fade uses smoothstep, and a wipe uses a quartic ease-out; for example, reveal 0.5 gives
     * 0.9375.
     */
    private void applyStyle() {
        float[] source = WalletGiftPalette.of(oldStyle == null ? null : oldStyle.backdrop);
        float[] target = WalletGiftPalette.of(shownStyle == null ? null : shownStyle.backdrop);
        float appear = fadeReveal
            ? reveal * reveal * (3 - 2 * reveal)
            : 1 - (float) Math.pow(1 - reveal, 4);
        float[] style = new float[18];
        System.arraycopy(new float[]{source[0], source[1], source[2], target[0], target[1], target[2], revealX, revealY, appear, fadeReveal ? 1 : 0}, 0, style, 0, 10);
        WalletGiftPalette.putBackdrop(style, 0, oldStyle == null ? null : oldStyle.backdrop);
        WalletGiftPalette.putBackdrop(style, 1, shownStyle == null ? null : shownStyle.backdrop);
        card.setStickerStyle(style);
    }

    /**
     * Coalesces requests: any queued tick is removed and one is posted for the next animation
     * frame. It is ignored while detached or after disposal.
     */
    private void wake() {
        if (disposed || !isAttachedToWindow()) return;
        removeCallbacks(tick);
        postOnAnimation(tick);
    }

    private final ArrayList<Spark> sparks = new ArrayList<>();
    private final Path sparkPath = new Path();

    /**
     * Bursts 14 sparks evenly around the contact point, each with up to 0.35 rad of jitter. Speeds
     * range from 265 to 445dp/s and lifetimes from 0.7 to 1.05 s.
     */
    private void spawnSparks(float x, float y) {
        Random dice = new Random();
        for (int i = 0; i < 14; i++) {
            Spark spark = new Spark();
            float heading = (float) (i / 14f * Math.PI * 2) + dice.nextFloat() * .35f;
            float speed = dp(265) + dice.nextFloat() * dp(180);
            spark.x = x; spark.y = y;
            spark.vx = (float) Math.cos(heading) * speed;
            spark.vy = (float) Math.sin(heading) * speed;
            spark.size = dp(.8f) + dice.nextFloat() * dp(1.1f);
            spark.life = .7f + dice.nextFloat() * .35f;
            spark.rot = dice.nextFloat() * 360;
            sparks.add(spark);
        }
    }

    /**
     * Copy of the stickers sorted by ascending z, so later entries are drawn on top.
     */
    private ArrayList<Sticker> ordered() {
        ArrayList<Sticker> list = new ArrayList<>(stickers.values());
        list.sort(Comparator.comparingLong(s -> s.z));
        return list;
    }

    /**
     * Draws everything that lives on the card face: sparks, ripples, the hint outline, then every
     * resting or landing sticker with shadow, curl and sheen, and finally the selection ring. It
     * also reports how much the stickers cover each text region, so the card can add text shadows.
     */
    private void drawOnCard(Canvas canvas) {
        if (width <= 0) return;
        paint.setShader(null);
        paint.setColorFilter(null);
        for (Spark spark : sparks) {
            float t = spark.age / spark.life;
            // A spark fades in over the first 10% of its life and then fades out quadratically,
            // peaking at alpha 130.
            float alpha = t < .1f ? t / .1f : (1 - (t - .1f) / .9f) * (1 - (t - .1f) / .9f);
            float length = spark.size * (.6f + .4f * alpha);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha((int) (130 * Utilities.clamp01(alpha)));
            canvas.save();
            canvas.translate(spark.x, spark.y);
            canvas.rotate(spark.rot);
            sparkPath.rewind();
            sparkPath.moveTo(0, -length * 2);
            sparkPath.lineTo(length * .35f, -length * .35f);
            sparkPath.lineTo(length * 2, 0);
            sparkPath.lineTo(length * .35f, length * .35f);
            sparkPath.lineTo(0, length * 2);
            sparkPath.lineTo(-length * .35f, length * .35f);
            sparkPath.lineTo(-length * 2, 0);
            sparkPath.lineTo(-length * .35f, -length * .35f);
            sparkPath.close();
            canvas.drawPath(sparkPath, paint);
            canvas.restore();
        }
        paint.setAlpha(255);
        for (Ripple ripple : ripples) {
            float live = 1 - Utilities.clamp01(ripple.age / .42f);
            // Ripples grow from 0.42 to 0.85 of the base size with a cubic ease-out while the
            // stroke thins and fades.
            float radius = size() * (.42f + .43f * (1 - live * live * live));
            line.setColor(0xFFFFFFFF);
            line.setAlpha((int) (90 * live));
            line.setStrokeWidth(dp(2.4f) * live);
            canvas.drawCircle(ripple.x, ripple.y, radius, line);
        }
        drawHintOutline(canvas);
        // The sheen band slides with the card's tilt. For example, rotY = 10 with rotX = 0 gives
        // glide 1, which shifts the band by 45% of the width.
        float glide = (rotY + .6f * rotX) / 10;
        sheenMatrix.setScale(width * 1.5f, 1);
        sheenMatrix.postRotate(-24);
        sheenMatrix.postTranslate(-width * .25f + glide * width * .45f, 0);
        sheen.setLocalMatrix(sheenMatrix);
        ArrayList<RectF> regions = card.getStickerObstacles();
        RectF topZone = regions.get(0), rightZone = regions.get(1), bottomZone = regions.get(2);
        RectF logoZone = regions.get(3), leftZone = regions.get(4), qrZone = regions.get(5);
        float wantLeft = 0, wantRight = 0, wantBottom = 0, wantTop = 0;
        for (Sticker sticker : ordered()) {
            // Tossed stickers still lifted above 0.3 are drawn by onDraw in the overlay, so they
            // can fly over other content. They appear here only once they come down.
            if (sticker.state != 2 && (sticker.state != 1 || sticker.tossed && sticker.lift.value > .3f)) continue;
            Bitmap face = sticker.bitmap();
            float pressed = sticker.press.value;
            float bloom = Utilities.clamp01(sticker.appear.value);
            // bloom grows a freshly outlined sticker from 80% to full size as it fades in.
            float side = size() * sticker.scale.value * sticker.user.value * (1 + .04f * pressed * (1 - .9f * sticker.realSize.value)) * (.8f + .2f * bloom);
            if (face == null || side < 1) continue;
            float rise = Math.max(sticker.lift.value, .7f * pressed);
            float stand = dp(1.5f) + dp(9) * rise;
            // The sticker shifts with the card's tilt in proportion to how high it stands, and its
            // shadow shifts 0.3 as far the other way, giving parallax.
            float sidle = (float) Math.sin(Math.toRadians(rotY)) * stand * 2.2f;
            float squash = (float) Math.sin(Math.toRadians(rotX)) * stand * 2.2f;
            float cx = sticker.x.value + sticker.arcX.value + sidle, cy = sticker.y.value + sticker.arcY.value + squash - dp(4) * rise;
            float sx = sticker.x.value - .3f * sidle, sy = sticker.y.value - .3f * squash + .22f * stand;
            // peel, built from the press, lift, impact and curl, controls how strongly the shadow
            // shows.
            float peel = Utilities.clamp01(1.5f * pressed + 3 * rise + sticker.impact.value + sticker.curl.value);
            stickerBounds.set(Math.min(cx, sx) - side, Math.min(cy, sy) - side, Math.max(cx, sx) + side, Math.max(cy, sy) + side);
            // A sticker touching logoZone is drawn into its own layer so that the QR button
            // cut-out affects only this sticker.
            boolean coasting = RectF.intersects(stickerBounds, logoZone);
            rect.set(cx - .4f * side, cy - .4f * side, cx + .4f * side, cy + .4f * side);
            // Each value is the largest coverage of any sticker's central 80% square over the
            // named region, scaled by bloom, and is passed on to setStickerTextShadow.
            wantLeft = Math.max(wantLeft, Math.max(coverage(rect, topZone), coverage(rect, leftZone)) * bloom);
            wantRight = Math.max(wantRight, coverage(rect, rightZone) * bloom);
            wantBottom = Math.max(wantBottom, coverage(rect, qrZone) * bloom);
            wantTop = Math.max(wantTop, coverage(rect, bottomZone) * bloom);
            int save = coasting ? canvas.saveLayer(stickerBounds, null) : -1;
            canvas.save();
            canvas.rotate(sticker.rotation.value, sx, sy);
            float gap = (.97f + .08f * rise + .07f * sticker.impact.value) * side;
            drawShadow(canvas, sticker, sx, sy, gap, Math.max(rise, sticker.curl.value * .5f), sticker.impact.value, peel * bloom);
            canvas.restore();
            // The sticker gets its own layer so that the SRC_ATOP sheen lights only its pixels.
            int layer = canvas.saveLayer(cx - side, cy - side, cx + side, cy + side, null);
            paint.setAlpha((int) (255 * bloom));
            if (sticker.curl.value > .004f) drawCurl(canvas, sticker, face, cx, cy, side, sticker.curl.value, 1);
            else {
                canvas.save();
                canvas.rotate(sticker.rotation.value, cx, cy);
                rect.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
                canvas.drawBitmap(face, null, rect, paint);
                canvas.restore();
            }
            paint.setAlpha(255);
            canvas.drawRect(cx - side, cy - side, cx + side, cy + side, sheenPaint);
            canvas.restoreToCount(layer);
            if (coasting) {
                if (coasting) {
                    card.getQrButtonPath(path, width, height);
                    canvas.drawPath(path, erasePaint);
                }
                canvas.restoreToCount(save);
            }
        }
        drawSelection(canvas);
        card.setStickerTextShadow(wantLeft, wantRight, wantBottom, wantTop);
    }

    /**
     * Overlap area times 4 over the region's area, capped at 1, so covering a quarter of the
     * region already counts fully. For example, a 20 by 25 overlap of a 100 by 40 region gives
     * 0.5.
     */
    private static float coverage(RectF patch, RectF region) {
        float shared = Math.min(patch.right, region.right) - Math.max(patch.left, region.left);
        float over = Math.min(patch.bottom, region.bottom) - Math.max(patch.top, region.top);
        if (shared <= 0 || over <= 0 || region.width() <= 0 || region.height() <= 0) return 0;
        return Utilities.clamp01(4 * shared * over / (region.width() * region.height()));
    }

    /**
     * The overlay draws the bin and every sticker that is off the card: dragged, flying home,
     * falling into the bin, or tossed and still high. Tossed stickers are mapped from face to
     * overlay coordinates, including their arc, and enlarged by up to 15% with lift.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!geometry()) return;
        drawBin(canvas);
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setAlpha(255);
        for (Sticker sticker : ordered()) {
            float cx = sticker.x.value, cy = sticker.y.value, side = size() * sticker.scale.value * sticker.user.value;
            float lift = sticker.lift.value;
            if (sticker.state == 1 && sticker.tossed && lift > .3f) {
                float[] on = root(cx + sticker.arcX.value, cy + sticker.arcY.value);
                cx = on[0]; cy = on[1]; side *= 1 + .15f * lift;
            } else if (sticker.state != 3 && sticker.state != 4 && sticker.state != 5) continue;
            Bitmap face = sticker.bitmap();
            if (face == null || side < 1) continue;
            canvas.save();
            canvas.rotate(sticker.rotation.value, cx, cy);
            drawShadow(canvas, sticker, cx, cy + dp(1.5f) + dp(5) * lift, (1 + .04f * lift) * side, lift, 0, 1);
            canvas.restore();
            float wet = Utilities.clamp01(sticker.border.value);
            // During the last 40% of the flight home the sticker curls back into its cell. The
            // curl amount eases from 0.45 to 0. The depth of 0.55 is cut by up to 60% when the
            // sticker moves upward. The plain bitmap and the art cross-fade by border.
            if (sticker.state == 4 && sticker.homeT > .6f && cell(sticker) != null) {
                float day = Utilities.clamp01((sticker.homeT - .6f) / .4f);
                float back = .45f * (1 - day * day * (3 - 2 * day));
                float past = .55f * (1 - .6f * Utilities.clamp01(-sticker.curlY));
                if (wet < 1) {
                    paint.setAlpha((int) (255 * (1 - wet)));
                    drawCurl(canvas, sticker, sticker.plain, cx, cy, side, back, past);
                }
                if (wet > 0) {
                    paint.setAlpha((int) (255 * wet));
                    drawCurl(canvas, sticker, face, cx, cy, side, back, past);
                }
                paint.setAlpha(255);
                continue;
            }
            canvas.save();
            canvas.rotate(sticker.rotation.value, cx, cy);
            rect.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
            if (wet < 1) {
                paint.setAlpha((int) (255 * (1 - wet)));
                canvas.drawBitmap(sticker.plain, null, rect, paint);
            }
            if (wet > 0) {
                paint.setAlpha((int) (255 * wet));
                canvas.drawBitmap(face, null, rect, paint);
            }
            paint.setAlpha(255);
            canvas.restore();
        }
    }

    /**
     * Draws the precomputed shadow around the sticker. Its alpha is based on 0.16, reduced by
     * lift, raised by impact, and scaled by border and presence. The paint colour and alpha are
     * restored afterwards for the next drawBitmap.
     */
    private void drawShadow(Canvas canvas, Sticker sticker, float cx, float cy, float side, float lift, float squish, float presence) {
        if (presence <= .01f || sticker.shadow == null) return;
        float ext = 176 * side / 128f * (1 + .05f * lift) / 2;
        rect.set(cx - ext, cy - ext, cx + ext, cy + ext);
        int alpha = paint.getAlpha();
        paint.setColor(0xFF0B2E5C);
        paint.setAlpha((int) (255 * Utilities.clamp01(.16f - .05f * lift + .12f * squish) * Utilities.clamp01(sticker.border.value) * presence));
        canvas.drawBitmap(sticker.shadow, null, rect, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(alpha);
    }

    /**
     * A 15 by 15 grid of vertices for the 14 by 14 mesh cells, with one shade per vertex.
     */
    private final float[] mesh = new float[15 * 15 * 2];
    private final int[] meshColors = new int[15 * 15];

    private void drawCurl(Canvas canvas, Sticker sticker, Bitmap bitmap, float cx, float cy, float side, float amount, float depth) {
        drawCurl(canvas, bitmap, cx, cy, side, amount, depth, sticker.rotation.value, sticker.curlX, sticker.curlY);
    }

    // wraps the part of the bitmap behind the fold line around a cylinder, seen in perspective
    private void drawCurl(Canvas canvas, Bitmap bitmap, float cx, float cy, float side, float amount, float depth, float angleDeg, float curlX, float curlY) {
        // Each grid point is rotated with the sticker and split into a component along the curl
        // direction (a) and one across it (b). Points behind the fold wrap around a cylinder of
        // radius 0.3 side, up to 0.72 rad times depth, and the rest continues along the tangent.
        // Raised points are enlarged by a perspective factor with the eye 3.2 sides away and
        // nudged up. Shading dims to 0.62 as the surface turns away.
        final int grid = 14;
        float fold = -side / 2 + side * amount, radius = .3f * side, curl = .72f * depth, height = 3.2f * side, drop = radius * curl;
        float cosTheta = (float) Math.cos(Math.toRadians(angleDeg)), sinTheta = (float) Math.sin(Math.toRadians(angleDeg));
        int index = 0;
        for (int row = 0; row <= grid; row++)
            for (int col = 0; col <= grid; col++) {
                float px = (col / (float) grid - .5f) * side, py = (row / (float) grid - .5f) * side;
                float rx = px * cosTheta - py * sinTheta, ry = px * sinTheta + py * cosTheta;
                float a = rx * curlX + ry * curlY, b = -rx * curlY + ry * curlX;
                float sweep = fold - a, rise = 0, pale = 1;
                if (sweep > 0) {
                    float t = Math.min(curl, sweep / radius);
                    float flat = Math.max(0, sweep - drop);
                    a = fold - (float) Math.sin(t) * radius - (float) Math.cos(t) * flat;
                    rise = (1 - (float) Math.cos(t)) * radius + (float) Math.sin(t) * flat;
                    pale = .62f + .38f * (float) Math.cos(t);
                }
                float focus = height / (height - rise);
                mesh[index * 2] = cx + (a * curlX - b * curlY) * focus;
                mesh[index * 2 + 1] = cy + (a * curlY + b * curlX) * focus - .15f * rise;
                int shade = (int) (255 * pale);
                meshColors[index] = Color.rgb(shade, shade, shade);
                index++;
            }
        canvas.drawBitmapMesh(bitmap, grid, grid, mesh, 0, meshColors, 0, paint);
    }

    /**
     * Hit test in face coordinates. Only resting stickers count, the hit radius is 44% of the
     * drawn size, and the highest z wins where stickers overlap.
     */
    private Sticker stickerAt(float px, float py) {
        Sticker best = null;
        for (Sticker sticker : stickers.values()) {
            if (sticker.state != 2) continue;
            if (dist(px, py, sticker.x.value, sticker.y.value) < selectionSize(sticker) * .44f && (best == null || sticker.z > best.z))
                best = sticker;
        }
        return best;
    }

    /**
     * The two handles sit on the sticker's rotated horizontal axis, half the drawn size plus 9dp
     * from the centre. drawSelection draws them at the same spots. A hit needs a touch within
     * 22dp, measured in overlay coordinates.
     */
    private boolean handleAt(float px, float py) {
        if (selected == null || selected.state != 2) return false;
        float radius = selectionSize(selected) * .5f + dp(9);
        double turn = Math.toRadians(selected.rotation.value);
        for (int side = -1; side <= 1; side += 2) {
            float hx = selected.x.value + selected.arcX.value + side * radius * (float) Math.cos(turn);
            float hy = selected.y.value + selected.arcY.value + side * radius * (float) Math.sin(turn);
            float[] point = root(hx, hy);
            if (dist(px, py, point[0], point[1]) < dp(22)) return true;
        }
        return false;
    }

    private final Paint selectionDash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Draws the dashed ring as two half arcs and the two blue handle dots inside the sticker's
     * rotation. The dash effect is created once and kept on the paint.
     */
    private void drawSelection(Canvas canvas) {
        if (selected == null || selected.state != 2) return;
        float cx = selected.x.value + selected.arcX.value, cy = selected.y.value + selected.arcY.value;
        float half = selectionSize(selected) * .5f + dp(9);
        selectionDash.setColor(0xFFFFFFFF);
        selectionDash.setStyle(Paint.Style.STROKE);
        selectionDash.setStrokeCap(Paint.Cap.ROUND);
        selectionDash.setStrokeWidth(dp(2));
        if (selectionDash.getPathEffect() == null)
            selectionDash.setPathEffect(new DashPathEffect(new float[]{dp(10), dp(10)}, .5f));
        selectionDash.setShadowLayer(dp(.75f), 0, 0, 0x50000000);
        selectionStroke.setColor(0xFFFFFFFF);
        selectionStroke.setStyle(Paint.Style.STROKE);
        selectionStroke.setStrokeWidth(dp(2.66f));
        selectionStroke.setShadowLayer(dp(.75f), 0, 0, 0x50000000);
        selectionDot.setColor(0xFF1A9CFF);
        canvas.save();
        canvas.rotate(selected.rotation.value, cx, cy);
        canvas.drawArc(cx - half, cy - half, cx + half, cy + half, 0, 180, false, selectionDash);
        canvas.drawArc(cx - half, cy - half, cx + half, cy + half, 180, 180, false, selectionDash);
        for (int side = -1; side <= 1; side += 2) {
            float hx = cx + side * half;
            canvas.drawCircle(hx, cy, dp(5.66f), selectionStroke);
            canvas.drawCircle(hx, cy, dp(4.66f), selectionDot);
        }
        canvas.restore();
    }

    /**
     * Width of the open pill: 72dp of padding and icon plus the "Remove" label at 15dp.
     */
    private float binOpenWidth() {
        text.setTextSize(dp(15));
        return dp(72) + text.measureText(LocaleController.getString(R.string.Remove));
    }

    /**
     * Horizontal centre of the icon when the pill is open, 30dp from its left edge; a sticker over
     * the bin is pulled to this point.
     */
    private float binIconX() {
        return getWidth() / 2f - binOpenWidth() / 2f + dp(30);
    }

    /**
     * Slides the pill up by 90dp and scales it from 0.6 as it appears. Hover widens it, blends its
     * colour to red, moves the icon left and fades in the label after hover passes 0.4. The
     * animation frame comes from trashFrame, and the icon is tinted through a layer.
     */
    private void drawBin(Canvas canvas) {
        float value = bin.value;
        if (value < .01f) return;
        float hover = Math.max(0, Math.min(1.2f, binHover.value)), react = Utilities.clamp01(hover);
        float pillW = dp(56) + (binOpenWidth() - dp(56)) * hover, pillR = dp(28);
        float cx = getWidth() / 2f, cy = binY() + (1 - value) * dp(90);
        canvas.save();
        canvas.translate(cx, cy);
        float scale = .6f + .4f * value;
        canvas.scale(scale, scale);
        paint.setColor(ColorUtils.blendARGB(Theme.getColor(Theme.key_windowBackgroundWhite, fragment.getResourceProvider()), 0xFFE5484D, react));
        paint.setAlpha((int) (255 * Utilities.clamp01(value)));
        rect.set(-pillW / 2, -pillR, pillW / 2, pillR);
        canvas.drawRoundRect(rect, pillR, pillR, paint);
        float iconHalf = dp(21);
        float iconAt = (-pillW / 2 + dp(30)) * react;
        trashDrawable.setCurrentFrame(Math.round(trashFrame.value), false);
        trashDrawable.setBounds(
            (int) (iconAt - iconHalf), (int) (-iconHalf),
            (int) (iconAt + iconHalf), (int) iconHalf
        );
        trashPaint.setColorFilter(new PorterDuffColorFilter(ColorUtils.blendARGB(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, fragment.getResourceProvider()), 0xFFFFFFFF, react), PorterDuff.Mode.SRC_IN));
        trashPaint.setAlpha((int) (255 * Utilities.clamp01(value)));
        int save = canvas.saveLayer(iconAt - iconHalf, -iconHalf, iconAt + iconHalf, iconHalf, trashPaint);
        trashDrawable.draw(canvas);
        canvas.restoreToCount(save);
        if (react > .02f) {
            text.setColor(0xFFFFFFFF);
            text.setAlpha((int) (255 * Utilities.clamp01((react - .4f) / .6f)));
            Paint.FontMetrics fm = text.getFontMetrics();
            float start = iconAt + dp(22);
            canvas.save();
            canvas.clipRect(start, -pillR, pillW / 2 - dp(16), pillR);
            canvas.drawText(LocaleController.getString(R.string.Remove), start, -(fm.ascent + fm.descent) / 2, text);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * A fade cross-fades the old and new patterns. A wipe keeps the old pattern fully drawn
     * underneath while a circle, growing to 1.2 face widths, reveals the new one.
     */
    private void drawPatterns(Canvas canvas) {
        if (width <= 0) return;
        float shown = fadeReveal
            ? reveal * reveal * (3 - 2 * reveal)
            : 1 - (float) Math.pow(1 - reveal, 4);
        float radius = !fadeReveal && shown < 1 ? width * 1.2f * shown : -1;
        if (oldStyle != null && shown < 1) drawPattern(canvas, oldStyle, fadeReveal ? 1 - shown : 1, radius, true);
        if (shownStyle != null) drawPattern(canvas, shownStyle, fadeReveal ? shown : 1, radius, false);
    }

    /**
     * Clips to the card face minus the QR button and tiles the pattern on a 336 by 205 reference
     * grid scaled to the face. Columns are 33 units apart, rows 37, with alternate columns offset
     * by 18. Icons near the edges fade out. At the wipe front, 120dp wide, incoming icons grow
     * with a small overshoot and outgoing ones shrink away.
     */
    private void drawPattern(Canvas canvas, Sticker sticker, float alpha, float radius, boolean leaving) {
        Bitmap bitmap = sticker.pattern.getBitmap();
        if (bitmap == null || sticker.backdrop == null) return;
        canvas.save();
        WalletCardGeometry.setFacePath(path, width, height);
        canvas.clipPath(path);
        card.getQrButtonPath(path, width, height);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        if (radius >= 0 && !leaving) {
            path.rewind();
            path.addCircle(revealX * width, revealY * height, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        paint.setColorFilter(new PorterDuffColorFilter(sticker.backdrop.pattern_color | 0xFF000000, PorterDuff.Mode.SRC_IN));
        float sx = width / 336f, sy = height / 205f;
        int column = 0;
        for (int gx = 16; gx < 336; gx += 33, column++) {
            for (int gy = column % 2 * 18 + 16; gy < 205; gy += 37) {
                float px = gx * sx, py = gy * sy;
                float side = 12 * sx;
                // For example, a column at x = 16 gives an edge factor of 16/48 = 0.33, which
                // smoothsteps to about 0.26, so that icon draws at about 0.04 opacity.
                float edge = Utilities.clamp01(Math.min(Math.min(gx, 336 - gx), Math.min(gy, 205 - gy)) / 48f);
                float opacity = .15f * alpha * (edge * edge * (3 - 2 * edge));
                if (radius >= 0) {
                    float wave = Utilities.clamp01((radius - dist(px, py, revealX * width, revealY * height)) / dp(120));
                    if (leaving) {
                        side *= 1 - .8f * wave;
                        opacity *= 1 - Utilities.clamp01(wave * 1.6f);
                    } else {
                        side *= ((float) Math.sin(wave * Math.PI) * .28f + wave) * .8f + .2f;
                        opacity *= Utilities.clamp01(wave * 1.6f);
                    }
                }
                paint.setAlpha((int) (opacity * 255));
                rect.set(px - side / 2, py - side / 2, px + side / 2, py + side / 2);
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
        }
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restore();
    }

    /**
     * Damped spring with unit mass, integrated by semi-implicit Euler in substeps of at most 1/480
     * s. The drag coefficient 2 * damping * sqrt(stiffness) makes a damping of 1 critically
     * damped, and lower values overshoot. set() jumps and stops the spring, to() moves only the
     * target, and with() changes the constants. All three return the spring for chaining.
     */
    static final class Spring {

        float value, target, velocity, stiffness, damping;

        Spring(float value, float stiffness, float damping) {
            this.value = this.target = value;
            this.stiffness = stiffness;
            this.damping = damping;
        }

        Spring set(float value) { this.value = target = value; velocity = 0; return this; }
        Spring to(float value) { this.target = value; return this; }
        Spring with(float stiffness, float damping) { this.stiffness = stiffness; this.damping = damping; return this; }

        boolean step(float dt) {
            float drag = 2 * damping * (float) Math.sqrt(stiffness);
            while (dt > 0) {
                // For example, a 32 ms frame is integrated in 16 substeps, which keeps stiff
                // springs (up to 1100) stable.
                float h = Math.min(dt, 1f / 480);
                velocity += (-stiffness * (value - target) - drag * velocity) * h;
                value += velocity * h;
                dt -= h;
            }
            // Within 0.002 of the target and below 0.02 in speed, the spring snaps exactly onto
            // the target and reports idle, which lets the tick stop.
            boolean busy = Math.abs(value - target) > .002f || Math.abs(velocity) > .02f;
            if (!busy) set(target);
            return busy;
        }
    }

    /**
     * Spark position in face pixels, velocity in pixels per second, size in pixels, life and age
     * in seconds, rotation in degrees.
     */
    private static final class Spark {
        float x, y, vx, vy, size, life, age, rot;
    }

    private static final class Ripple {
        float x, y, age;
        Ripple(float x, float y) { this.x = x; this.y = y; }
    }

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * width and height are the face size cached by geometry(). releaseVelocityY is the last
     * release's vertical speed, consumed by home().
     */
    private float width, height, releaseVelocityY, downX, downY;
    private long downTime;
    private final Paint trashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Current frame of the trash animation, kept as a spring so that hovering eases the lid toward
     * its frame.
     */
    private final Spring trashFrame = new Spring(0, 120, 1);
    private final ViewTreeObserver.OnScrollChangedListener hintScroll = this::wakeHint;
    private final ViewTreeObserver.OnPreDrawListener rotationSync = this::syncRotation;

    /**
     * Wraps an angle into -180..180. For example, 270 becomes -90 and -190 becomes 170.
     */
    private static float angle(float value) {
        value %= 360;
        if (value > 180) value -= 360;
        if (value < -180) value += 360;
        return value;
    }

    /**
     * Tears the overlay down: removes the bubbles and saves. It marks the view disposed before
     * flushing a pending sync, so sendCard sends at once instead of rescheduling. It also stops
     * every posted runnable and detaches all image receivers.
     */
    void dispose() {
        AndroidUtilities.removeFromParent(hintView);
        AndroidUtilities.removeFromParent(dragTipView);
        dragTipView = null;
        hintView = null;
        save();
        AndroidUtilities.cancelRunOnUIThread(sendCard);
        selected = null;
        disposed = true;
        if (dirty) sendCard();
        trashDrawable.recycle(false);
        removeCallbacks(tick);
        removeCallbacks(longPress);
        removeCallbacks(pickUp);
        if (velocity != null) { velocity.recycle(); velocity = null; }
        for (Sticker sticker : stickers.values()) {
            sticker.image.onDetachedFromWindow();
            sticker.pattern.onDetachedFromWindow();
        }
        cells.clear();
    }

    /**
     * Registers the scroll and pre-draw listeners and attaches every sticker's receivers, then
     * starts the tick.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(hintScroll);
        getViewTreeObserver().addOnPreDrawListener(rotationSync);
        for (Sticker sticker : stickers.values()) {
            sticker.image.onAttachedToWindow();
            sticker.pattern.onAttachedToWindow();
        }
        wake();
    }

    /**
     * Removes the listeners, stops the tick and the long press, and detaches the receivers.
     * Clearing lastFrame makes the first tick after reattaching use the nominal step.
     */
    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(hintScroll);
        getViewTreeObserver().removeOnPreDrawListener(rotationSync);
        removeCallbacks(tick);
        removeCallbacks(longPress);
        for (Sticker sticker : stickers.values()) {
            sticker.image.onDetachedFromWindow();
            sticker.pattern.onDetachedFromWindow();
        }
        lastFrame = 0;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wake();
    }

}
