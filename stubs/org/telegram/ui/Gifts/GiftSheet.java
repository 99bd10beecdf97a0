// Stand-in for the messenger core's GiftSheet: only its gift cell and its corner ribbon are used here (see README).
package org.telegram.ui.Gifts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Unlike the messenger's GiftSheet, which is a bottom sheet for choosing and sending gifts, this
 * stub extends nothing and cannot be shown; it only holds the gift cell and the ribbon drawable.
 */
public class GiftSheet {

    /** A gift's tile: a card with the gift's picture and title, and an optional ribbon in its corner. */
    public static class GiftCell extends FrameLayout {

        protected final int currentAccount;
        protected final Theme.ResourcesProvider resourcesProvider;
        public final FrameLayout card;
        public final BackupImageView imageView;
        private final TextView titleView;
        private final RibbonDrawable ribbon;
        private TL_stars.SavedStarGift gift;
        private float walletStickerState;
        private boolean ribbonOn;

        public GiftCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.currentAccount = currentAccount;
            this.resourcesProvider = resourcesProvider;
            card = new FrameLayout(context);
            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setCornerRadius(AndroidUtilities.dp(11));
            cardBackground.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            card.setBackground(cardBackground);
            addView(card, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 3, 3, 3, 3));
            imageView = new BackupImageView(context);
            card.addView(imageView, LayoutHelper.createFrame(56, 56, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 12, 0, 0));
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine(true);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            card.addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 6, 0, 6, 10));
            ribbon = new RibbonDrawable(this, 1f);
            ribbon.setTextColor(0xffffffff);
            setWillNotDraw(false);
            setMinimumHeight(AndroidUtilities.dp(140));
        }

        /** Shows a received gift: its picture (its document), title and number. */
        public void setStarsGift(TL_stars.SavedStarGift gift, boolean withTitle, boolean animated) {
            this.gift = gift;
            imageView.clearImage();
            imageView.getImageReceiver().setImage(ImageLocation.getForDocument(gift != null && gift.gift != null ? gift.gift.getDocument() : null), "56_56", null, null, gift, 1);
            String title = gift != null && gift.gift != null ? gift.gift.title : null;
            if (title != null && gift.gift.num > 0) {
                title = title + " #" + gift.gift.num;
            }
            titleView.setText(withTitle ? title : null);
            invalidate();
        }

        public void setWalletStickerState(float state, boolean ribbonOn) {
            setWalletStickerState(state, ribbonOn, true);
        }

        /** How far the gift is stuck onto the wallet card (0..1), and whether its ribbon shows. */
        public void setWalletStickerState(float state, boolean ribbonOn, boolean animated) {
            walletStickerState = state;
            this.ribbonOn = ribbonOn;
            card.setAlpha(1f - 0.4f * state);
            invalidate();
        }

        /** Draws the cell onto another view's canvas at (x, y) with an alpha. */
        public void customDraw(View parent, Canvas canvas, float x, float y, float alpha) {
            canvas.save();
            canvas.translate(x, y);
            if (alpha < 1f) {
                canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (0xff * alpha));
            }
            draw(canvas);
            if (alpha < 1f) {
                canvas.restore();
            }
            canvas.restore();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (ribbonOn) {
                int size = AndroidUtilities.dp(48);
                ribbon.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
                ribbon.setBounds(getWidth() - size, 0, getWidth(), size);
                ribbon.draw(canvas);
            }
        }
    }

    /** A diagonal band across a square's top-right corner, with a short text along it. */
    public static class RibbonDrawable extends Drawable {

        private final View parent;
        private final float scale;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private CharSequence text;

        public RibbonDrawable(View parent, float scale) {
            this.parent = parent;
            this.scale = scale;
            textPaint.setTypeface(AndroidUtilities.bold());
            fillRibbonPath(path, scale, false);
        }

        /** The band's outline in a 48×48 dp square (times scale); inner leaves out the band's ends. */
        public static void fillRibbonPath(Path path, float scale, boolean inner) {
            float s = AndroidUtilities.dp(48) * scale;
            float a = s * (inner ? 0.36f : 0.3f);
            float b = s * (inner ? 0.64f : 0.7f);
            path.rewind();
            path.moveTo(a, 0);
            path.lineTo(b, 0);
            path.lineTo(s, s - b);
            path.lineTo(s, s - a);
            path.close();
        }

        public void setColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        public void setTextColor(int color) {
            textPaint.setColor(color);
            invalidateSelf();
        }

        public void setText(int textSizeDp, CharSequence text, boolean bold) {
            textPaint.setTextSize(AndroidUtilities.dp(textSizeDp) * scale);
            textPaint.setTypeface(bold ? AndroidUtilities.bold() : null);
            this.text = text;
            invalidateSelf();
        }

        public void setTextAnimated(int textSizeDp, CharSequence text, boolean bold) {
            setText(textSizeDp, text, bold);
        }

        @Override
        public void invalidateSelf() {
            super.invalidateSelf();
            if (parent != null) {
                parent.invalidate();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / (AndroidUtilities.dp(48) * scale), bounds.height() / (AndroidUtilities.dp(48) * scale));
            canvas.drawPath(path, paint);
            if (text != null) {
                float s = AndroidUtilities.dp(48) * scale;
                canvas.rotate(45, s / 2f, s / 2f);
                float w = textPaint.measureText(text, 0, text.length());
                canvas.drawText(text, 0, text.length(), s / 2f - w / 2f + s * 0.07f, s / 2f - s * 0.28f + textPaint.getTextSize() / 3f, textPaint);
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
