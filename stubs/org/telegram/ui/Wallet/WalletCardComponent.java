package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/**
 * Stand-in for the wallet's 3D card view: it always uses the 2D card ({@link WalletCard2DView}),
 * whose front face shows the balance and the address. The stickers board lays its layers on
 * {@link #getFrontFace()}.
 */
public class WalletCardComponent extends FrameLayout {

    private final WalletCard2DView card2D;
    private final FrameLayout frontFace;
    private final TextView balanceView;
    private final TextView addressView;
    private final ArrayList<RectF> obstacles = new ArrayList<>();
    private boolean diamondOnCard;
    private float gyroscope;
    private float[] stickerStyle;

    public WalletCardComponent(Context context) {
        super(context);
        card2D = new WalletCard2DView(context, 0, 0);
        frontFace = card2D.getFrontFace();
        final LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        balanceView = new TextView(context);
        balanceView.setTextColor(Color.WHITE);
        balanceView.setTextSize(28);
        addressView = new TextView(context);
        addressView.setTextColor(0xCCFFFFFF);
        addressView.setTextSize(13);
        text.addView(balanceView);
        text.addView(addressView);
        frontFace.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 20, 20, 20, 20));
        addView(card2D, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 200, Gravity.TOP, 16, 0, 16, 0));
    }

    public void setBalance(long nano, String address) {
        balanceView.setText(GramWallet.formatGramsWithUnit(formatBalance(nano)));
        addressView.setText(address == null ? "" : formatCardAddress(formatAddress(address)));
    }

    public CharSequence getBalanceText() {
        return balanceView.getText();
    }

    public void setProfileCard(int account, TLRPC.User user, TL_wallet.card card) {
        setBalance(card == null ? 0 : card.balance, card == null ? null : card.address);
    }

    public void setDiamondOnCard(boolean value) {
        diamondOnCard = value;
    }

    public void setCardOnClickListener(View.OnClickListener listener) {
        card2D.setOnClickListener(listener);
    }

    public void setUseGyroscope(float value) {
        gyroscope = value;
    }

    public void whenMaterialReady(Runnable action) {
        action.run();
    }

    public boolean isUse2D() {
        return true;
    }

    public ViewGroup getFrontFace() {
        return frontFace;
    }

    public int getStickerLayerIndex() {
        return frontFace.getChildCount();
    }

    public float getCardRotationX() {
        return card2D.getCardRotationX();
    }

    public float getCardRotationY() {
        return card2D.getCardRotationY();
    }

    public boolean isBackFacing() {
        return false;
    }

    /** Maps the front face's coordinates into {@code target}'s. */
    public boolean getFrontFaceTransform(View target, Matrix out) {
        final Matrix face = new Matrix(), view = new Matrix();
        transformToRoot(frontFace, face);
        transformToRoot(target, view);
        if (!view.invert(view)) return false;
        out.set(face);
        out.postConcat(view);
        return true;
    }

    /**
     * What stickers keep off, in the front face's coordinates and in the order the sticker board
     * reads them: the top text (the balance), the right text, the bottom text (the address), the
     * QR button, the left text and the QR code's area. This card has no text at its sides: those
     * two are empty.
     */
    public ArrayList<RectF> getStickerObstacles() {
        obstacles.clear();
        final View text = (View) balanceView.getParent();
        final Path qr = new Path();
        final RectF qrBounds = new RectF();
        getQrButtonPath(qr, frontFace.getWidth(), frontFace.getHeight());
        qr.computeBounds(qrBounds, true);
        for (View line : new View[]{balanceView, null, addressView}) {
            obstacles.add(line == null ? new RectF() : new RectF(text.getLeft() + line.getLeft(), text.getTop() + line.getTop(), text.getLeft() + line.getRight(), text.getTop() + line.getBottom()));
        }
        obstacles.add(qrBounds);
        obstacles.add(new RectF());
        obstacles.add(new RectF(qrBounds));
        return obstacles;
    }

    public void getQrButtonPath(Path path, float width, float height) {
        path.rewind();
        final float r = AndroidUtilities.dp(18);
        path.addCircle(width - AndroidUtilities.dp(16) - r, AndroidUtilities.dp(16) + r, r, Path.Direction.CW);
    }

    public void setStickerImpact(float value) {
    }

    public void setStickerKick(float horizontal, float vertical) {
    }

    public void setStickerStyle(float[] style) {
        stickerStyle = style;
    }

    public void setStickerTextShadow(float left, float right, float bottom, float top) {
    }

    /** The matrix from {@code view}'s coordinates to its root's. */
    public static void transformToRoot(View view, Matrix out) {
        out.reset();
        View v = view;
        while (v != null) {
            out.postConcat(v.getMatrix());
            out.postTranslate(v.getLeft() - v.getScrollX(), v.getTop() - v.getScrollY());
            final ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
    }

    public static CharSequence formatBalance(long nano) {
        return GramWallet.formatGramsScaled(nano, 0.75f);
    }

    /** The address shortened to its first and last four characters. */
    public static String formatAddress(String address) {
        if (address == null || address.length() <= 10) return address;
        return address.substring(0, 4) + "…" + address.substring(address.length() - 4);
    }

    /** Groups the address in fours, like a card number. */
    public static String formatCardAddress(String address) {
        if (address == null) return null;
        final StringBuilder sb = new StringBuilder();
        // Each side of an ellipsis is grouped on its own.
        int run = 0;
        for (int i = 0; i < address.length(); i++) {
            final char c = address.charAt(i);
            if (c == '…') {
                run = 0;
            } else if (run++ > 0 && (run - 1) % 4 == 0) {
                sb.append(' ');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
