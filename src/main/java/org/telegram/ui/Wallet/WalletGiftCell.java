/*
 * A grid cell that shows one wallet NFT as a star gift and adds a press "squeeze" drawn at draw
 * time on top of the view's own scale properties. Pressing animates that drawn scale down and
 * releasing springs it back, while releaseIntoDrawnScale and takeDrawnScale move scale between the
 * drawn value and the view's scaleX/scaleY so the two can hand off without a visible jump. An
 * optional WalletGiftStickers board is bound while the cell is attached or bound, and draws its
 * hint demo over the card. The Factory builds these cells, binds the item data and matches items
 * by NFT address.
 */
package org.telegram.ui.Wallet;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Gifts.GiftSheet;

class WalletGiftCell extends GiftSheet.GiftCell {

    TL_wallet.nftItem nft;
    WalletGiftStickers board;

    WalletGiftCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context, currentAccount, resourcesProvider);
        setStateListAnimator(null);
        setWillNotDraw(false);
    }

    /**
     * Extra scale applied only in draw and customDraw around the cell's centre; 1 means no extra
     * scaling.
     */
    private float drawnScale = 1.0f;
    private ValueAnimator drawnScaleAnimator;
    private boolean wasPressed;
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Acts only on a change of pressed state, so repeated drawable-state updates don't restart
        // the animation.
        if (isPressed() != wasPressed) {
            final boolean isPressed = wasPressed = isPressed();
            // Press shrinks to 0.96 in 80 ms with the animator's default interpolator; release
            // returns to 1 in 350 ms with a slight overshoot.
            animateDrawnScale(isPressed ? .96f : 1f, isPressed ? 80 : 350, isPressed ? null : new OvershootInterpolator(1.5f));
        }
    }

    /**
     * Moves the current property scale into the drawn scale and animates it back to 1. Example:
     * scaleX 0.9 with drawnScale 1 becomes drawnScale 0.9 and scaleX 1, so the size on screen
     * stays the same. Only scaleX is read, so X and Y are taken to be equal.
     */
    void releaseIntoDrawnScale(long duration) {
        animate().cancel();
        setDrawnScale(getScaleX() * drawnScale);
        setScaleX(1f);
        setScaleY(1f);
        animateDrawnScale(1f, duration, null);
    }

    /**
     * Reverse hand-off: folds the drawn scale into scaleX/scaleY and resets it to 1. Example:
     * drawnScale 0.96 with scale 1 gives scale 0.96.
     */
    void takeDrawnScale() {
        if (drawnScaleAnimator != null) {
            drawnScaleAnimator.cancel();
        }
        if (drawnScale == 1f) return;

        setScaleX(getScaleX() * drawnScale);
        setScaleY(getScaleY() * drawnScale);
        setDrawnScale(1f);
    }

    private void animateDrawnScale(float newScale, long duration, TimeInterpolator interpolator) {
        if (drawnScaleAnimator != null) {
            drawnScaleAnimator.cancel();
        }
        // Starts from the current drawnScale, so an interrupted press or release carries on from
        // where it stopped.
        drawnScaleAnimator = ValueAnimator.ofFloat(drawnScale, newScale);
        drawnScaleAnimator.addUpdateListener(anm -> setDrawnScale((float) anm.getAnimatedValue()));
        if (interpolator != null) {
            drawnScaleAnimator.setInterpolator(interpolator);
        }
        drawnScaleAnimator.setDuration(duration);
        drawnScaleAnimator.start();
    }

    private void setDrawnScale(float value) {
        drawnScale = value;
        invalidate();
        // The parent is invalidated as well because it may draw this cell itself through
        // customDraw.
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawnScale == 1f) {
            super.draw(canvas);
        } else {
            canvas.save();
            canvas.scale(drawnScale, drawnScale, getWidth() / 2f, getHeight() / 2f);
            super.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void customDraw(View parent, Canvas canvas, float x, float y, float alpha) {
        if (drawnScale == 1f) {
            super.customDraw(parent, canvas, x, y, alpha);
        } else {
            canvas.save();
            // Pivot is offset by x and y because here the canvas belongs to the parent, not this
            // view.
            canvas.scale(drawnScale, drawnScale, x + getWidth() / 2f, y + getHeight() / 2f);
            super.customDraw(parent, canvas, x, y, alpha);
            canvas.restore();
        }
    }

    /**
     * Hiding sets the image alpha to 0 and showing sets it to 1; the change is immediate, not
     * animated.
     */
    void setHintDemo(boolean hide) {
        final float fromAlpha = imageView.getAlpha();

        float toAlpha;

        if (hide) {
            toAlpha = 0f;
        } else {
            toAlpha = 1f;
        }
        if (fromAlpha != toAlpha) {
            imageView.setAlpha(toAlpha);
        }
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean r = super.drawChild(canvas, child, drawingTime);
        // The board's hint demo is drawn right after the card child, so it sits above the card and
        // below any children drawn later.
        if (child == card && board != null) {
            board.drawHintDemo(canvas, this);
        }
        return r;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (board != null) {
            board.bind(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (board != null) {
            board.unbind(this);
        }
        super.onDetachedFromWindow();
    }

    public static class Factory extends UItem.UItemFactory {
        static {
            setup(new Factory());
        }

        @Override
        public WalletGiftCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new WalletGiftCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            WalletGiftCell cell = (WalletGiftCell) view;
            // Unbinds from the previous board before the item's board replaces it, so a recycled
            // cell never stays bound to two boards.
            if (cell.board != null) {
                cell.board.unbind(cell);
            }
            if (cell.drawnScaleAnimator != null) {
                cell.drawnScaleAnimator.cancel();
            }
            // Resets the drawn scale directly, without setDrawnScale, so a recycled cell doesn't
            // keep a half-finished squeeze.
            cell.drawnScale = 1f;
            cell.imageView.setAlpha(1f);
            cell.nft = (TL_wallet.nftItem) item.object;
            cell.board = (WalletGiftStickers) item.object2;
            // Wraps the NFT's gift in a SavedStarGift so the inherited setStarsGift can display
            // it.
            TL_stars.SavedStarGift gift = new TL_stars.SavedStarGift();
            gift.gift = cell.nft.gift;
            cell.setWalletStickerState(0f, false);
            cell.setStarsGift(gift, true, false);
            if (cell.board != null) {
                cell.board.bind(cell);
            }
        }

        public static UItem of(TL_wallet.nftItem nft, WalletGiftStickers board) {
            // Span count 1 makes each NFT take a single grid cell.
            final UItem i = UItem.ofFactory(Factory.class).setSpanCount(1);
            i.object = nft;
            i.object2 = board;
            return i;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Items match when their NFT addresses are equal; TextUtils.equals also counts two
            // null addresses as equal.
            return TextUtils.equals(((TL_wallet.nftItem) a.object).address, ((TL_wallet.nftItem) b.object).address);
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }
}
