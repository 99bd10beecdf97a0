// Stand-in for the messenger core's chat decoration layer: the effect that the Chat effects page keeps
// (DecorationEffectProvider), drawn over the chat's background frame by frame (see README).
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.dalsaLix.ui.common.effects.base.DecorationEffect;
import com.dalsaLix.utils.common.DecorationEffectProvider;

import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.Components.LayoutHelper;

final class ChatEffectView extends View implements NotificationCenter.NotificationCenterDelegate {

    private final int account;
    /** The effect drawn now, or null while the page has none. */
    DecorationEffect effect;

    private ChatEffectView(Context context, int account) {
        super(context);
        this.account = account;
        update();
    }

    /** Adds the layer over the chat's background, below its messages. */
    static void add(ChatActivity chat, FrameLayout frame) {
        frame.addView(new ChatEffectView(frame.getContext(), chat.getCurrentAccount()), 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /** Takes up the page's effect when it changed. */
    private void update() {
        if (!DecorationEffectProvider.isCustomEffectEnabled()) {
            effect = null;
        } else if (effect == null || !DecorationEffectProvider.isMatchingCurrentEffect(effect)) {
            effect = DecorationEffectProvider.provide(account);
        }
        invalidate();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.checkChatEffects);
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.checkChatEffects);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (effect != null) {
            effect.onDraw(this, canvas);
            invalidate();
        }
    }
}
