// Stand-in for the messenger core's ChatActionCell: a centred service line of a chat, such as a date or an action, or a gram transfer's card (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Wallet.GramWalletPolling;
import org.telegram.ui.Wallet.WalletActionLayout;

public class ChatActionCell extends FrameLayout {

    private final TextView textView;
    public boolean firstInChat;
    private boolean invalidatesParent;
    private WalletActionLayout walletAction;
    private GramWalletPolling polling;
    private boolean transferPending;

    public ChatActionCell(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(0xffffffff);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(4), AndroidUtilities.dp(10), AndroidUtilities.dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(12));
        background.setColor(0x66000000);
        textView.setBackground(background);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 16, 6, 16, 6));
    }

    public void setCustomText(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.length() == 0 ? INVISIBLE : VISIBLE);
    }

    /** While set, each redraw of the cell redraws its parent too (the parent draws it over a dim). */
    public void setInvalidatesParent(boolean value) {
        invalidatesParent = value;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (invalidatesParent && getParent() instanceof android.view.View) {
            ((android.view.View) getParent()).invalidate();
        }
    }

    /**
     * A gram transfer: the card of WalletActionLayout. Until the messenger server knows the
     * transfer's message hash, GramWalletPolling asks for it: an incoming card then plays its
     * receive animation, an outgoing one turns from sending to sent.
     */
    public void setGramTransfer(int account, boolean out, TLRPC.TL_messageActionGramTransfer action) {
        if (walletAction == null) {
            walletAction = new WalletActionLayout(this, null);
            setWillNotDraw(false);
        }
        if (polling != null) {
            polling.stop();
        }
        textView.setVisibility(GONE);
        transferPending = true;
        walletAction.set(out, action, null, out ? 1 : 0, false, true);
        polling = new GramWalletPolling(account, action.msg_hash, response -> {
            if (response.transactions.isEmpty()) {
                return false;
            }
            transferPending = false;
            if (out) {
                walletAction.set(true, action, null, 0, false, false);
            } else {
                walletAction.playReceiveAnimation(null);
            }
            return true;
        });
        if (isAttachedToWindow()) {
            polling.start();
        }
        requestLayout();
    }

    /** Whether the shown transfer still waits for the server to record it. */
    public boolean isTransferPending() {
        return walletAction != null && transferPending;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (walletAction == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), walletAction.getHeight() + AndroidUtilities.dp(12));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (walletAction != null) {
            canvas.save();
            canvas.translate((getWidth() - walletAction.getWidth()) / 2f, AndroidUtilities.dp(6));
            walletAction.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (polling != null && transferPending) {
            polling.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (polling != null) {
            polling.stop();
        }
        super.onDetachedFromWindow();
    }

    /** Draws what lies outside the cell's bounds; this cell draws none. */
    public void drawOutboundsContent(Canvas canvas) {
    }
}
