// Stand-in for the messenger core's chat decoration layer: the effect that the Chat effects page keeps
// (DecorationEffectProvider), drawn over the chat's background frame by frame, and a premium sticker's effect played over the
// chat once as the sticker shows (see README).
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.ui.common.effects.ConfettiEffect;
import com.dalsaLix.ui.common.effects.base.DecorationEffect;
import com.dalsaLix.utils.common.DecorationEffectProvider;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.Components.LayoutHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class ChatEffectView extends View implements NotificationCenter.NotificationCenterDelegate {

    /** How long a premium sticker's effect plays. */
    private static final long STICKER_EFFECT_MS = 3000;
    /** The premium stickers whose effect has played, by chat screen. */
    private static final Map<ChatActivity, Set<Integer>> playedStickers = new WeakHashMap<>();

    private final int account;
    /** A premium sticker's effect, which the page's doesn't replace. */
    final boolean sticker;
    /** The effect drawn now, or null while the page has none. */
    DecorationEffect effect;

    private ChatEffectView(Context context, int account, DecorationEffect stickerEffect) {
        super(context);
        this.account = account;
        sticker = stickerEffect != null;
        effect = stickerEffect;
        update();
    }

    /** Adds the layer over the chat's background, below its messages. */
    static void add(ChatActivity chat, FrameLayout frame) {
        frame.addView(new ChatEffectView(frame.getContext(), chat.getCurrentAccount(), null), 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /** A premium sticker, sent or loaded, plays its effect over the chat once as it shows, where the Telegram premium page animates premium stickers. */
    static void playSticker(ChatActivity chat, FrameLayout frame, MessageObject message) {
        int account = chat.getCurrentAccount();
        if (!message.isPremiumSticker() || !ForkControllerExtKt.forkController(account).getTelegramPremiumManager().getSettings().getShouldShowPremiumStickers()
                || !playedStickers.computeIfAbsent(chat, c -> new HashSet<>()).add(message.getId())) {
            return;
        }
        ChatEffectView view = new ChatEffectView(frame.getContext(), account, new ConfettiEffect(1f));
        frame.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        view.postDelayed(() -> frame.removeView(view), STICKER_EFFECT_MS);
    }

    /** Takes up the page's effect when it changed. */
    private void update() {
        if (sticker) {
            // a premium sticker's effect stays its own
        } else if (!DecorationEffectProvider.isCustomEffectEnabled()) {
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
