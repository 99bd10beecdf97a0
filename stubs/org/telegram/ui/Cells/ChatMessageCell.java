// Stand-in for the messenger core's ChatMessageCell: one message of a chat as a bubble with its text (a bookmarks chat's copy under where it was saved from), links, inline buttons and reactions, a group member's beside their avatar, and a channel post's info line and width as the Posts page keeps them (see README).
package org.telegram.ui.Cells;

import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.model.settings.OtherSettings;

import android.view.GestureDetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.fork.utils.Callbacks;
import com.dalsaLix.utils.helper.MessagesFiltrationHelper;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/**
 * This stub builds the message out of child views inside a FrameLayout. The messenger core's cell
 * extends its own base cell, and it lays out and draws the bubble, text, buttons and reactions
 * itself on the canvas.
 */
public class ChatMessageCell extends FrameLayout {

    public interface ChatMessageCellDelegate {
        default boolean shouldShowShimmerForMessage(MessageObject messageObject) {
            return false;
        }

        default void didPressSideButton(ChatMessageCell cell) {
        }

        default boolean canDrawOutboundsContent() {
            return true;
        }

        default boolean doNotShowLoadingReply(MessageObject messageObject) {
            return false;
        }

        default void didPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float touchX, float touchY, boolean asForward) {
        }

        default boolean didLongPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float touchX, float touchY) {
            return false;
        }

        default boolean canPerformActions() {
            return false;
        }

        default void didPressBotButton(ChatMessageCell cell, TL_keyboard.KeyboardButtonProto button) {
        }

        default void didPressCodeCopy(ChatMessageCell cell, MessageObject.TextLayoutBlock block) {
        }

        default void didPressUrl(ChatMessageCell cell, CharacterStyle url, boolean longPress) {
        }

        default void forceUpdate(ChatMessageCell cell, boolean anchorScroll) {
        }

        default void didTogglePollPreview(ChatMessageCell cell) {
        }

        default void needOpenWebView(MessageObject message, String url, String title, String description, String originalUrl, int w, int h) {
        }

        default void didPressViaBotNotInline(ChatMessageCell cell, long botId) {
        }

        default void didPressVoteButtons(ChatMessageCell cell, ArrayList<TLRPC.PollAnswer> buttons, int showCount, int x, int y) {
        }

        default boolean needPlayMessage(ChatMessageCell cell, MessageObject messageObject, boolean muted) {
            return false;
        }
    }

    /** The state of a running change of the bubble's bounds. */
    public static class TransitionParams {
        public boolean animateBackgroundBoundsInner;
    }

    public final TransitionParams transitionParams = new TransitionParams();
    public final ImageReceiver photoImage;
    public boolean isChat;
    public boolean isAiChat;
    public boolean isNews;
    public boolean isForum;
    public boolean isThreadChat;
    public boolean canApplyAiResponse;
    public float sideButtonStartX;

    private final int currentAccount;
    private final LinearLayout bubble;
    private final TextView textView;
    /** A bookmarks chat's copy: the chat (and author) that it was saved from. */
    private final TextView sourceView;
    private final TextView infoView;
    private final TextView sideButton;
    /** A group member's avatar beside their message: a tap or a long press on it goes to the delegate. */
    private final TextView avatarView;
    private TLRPC.User sender;
    private final LinearLayout buttonsLayout;
    /** The message's reactions, each with its count. */
    private final TextView reactionsView;
    private final GradientDrawable bubbleBackground;
    private ChatMessageCellDelegate delegate;
    private MessageObject currentMessageObject;
    private boolean allowAssistant;
    private boolean fullyDraw;
    private boolean invalidatesParent;
    private boolean highlighted;
    private GestureDetector gestures;

    public ChatMessageCell(Context context, int currentAccount) {
        super(context);
        this.currentAccount = currentAccount;
        photoImage = new ImageReceiver(this);
        bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubbleBackground = new GradientDrawable();
        bubbleBackground.setCornerRadius(AndroidUtilities.dp(16));
        bubble.setBackground(bubbleBackground);
        bubble.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
        sourceView = new TextView(context);
        sourceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        sourceView.setTextColor(Theme.getColor(Theme.key_chat_messageLinkIn));
        bubble.addView(sourceView);
        textView = new TextView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return onTextTouch(this, event) || super.onTouchEvent(event);
            }
        };
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bubble.addView(textView);
        infoView = new TextView(context);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        infoView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        bubble.addView(infoView);
        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        bubble.addView(buttonsLayout);
        reactionsView = new TextView(context);
        reactionsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        bubble.addView(reactionsView);
        addView(bubble, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 8, 3, 60, 3));
        sideButton = new TextView(context);
        sideButton.setText("\u21B5");
        sideButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        sideButton.setGravity(Gravity.CENTER);
        sideButton.setTextColor(0xffffffff);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x66000000);
        sideButton.setBackground(circle);
        sideButton.setVisibility(GONE);
        sideButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.didPressSideButton(this);
            }
        });
        addView(sideButton, LayoutHelper.createFrame(32, 32, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 4));
        avatarView = UserCell.createAvatarView(context);
        avatarView.setContentDescription("Avatar");
        avatarView.setOnClickListener(v -> delegate.didPressUserAvatar(this, sender, 0, 0, false));
        avatarView.setOnLongClickListener(v -> delegate.didLongPressUserAvatar(this, sender, 0, 0));
        addView(avatarView, LayoutHelper.createFrame(36, 36, Gravity.BOTTOM | Gravity.LEFT, 6, 0, 0, 3));
    }

    /** The message's gestures (swipes, double tap) see every touch on the cell, whichever child takes it; one that runs drops a pressed link. */
    public void setGestureDetector(GestureDetector detector) {
        gestures = detector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestures != null && gestures.onTouchEvent(event)) {
            resetPressedLink(-1);
        }
        return super.dispatchTouchEvent(event);
    }

    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    public ChatMessageCellDelegate getDelegate() {
        return delegate;
    }

    public void setAllowAssistant(boolean value) {
        allowAssistant = value;
    }

    public void setFullyDraw(boolean value) {
        fullyDraw = value;
    }

    public MessageObject getMessageObject() {
        return currentMessageObject;
    }

    /**
     * This stub ignores groupedMessages and firstInChat. The messenger core's cell uses the group
     * to lay out an album's messages together as one bubble.
     */
    public void setMessageObject(MessageObject messageObject, MessageObject.GroupedMessages groupedMessages, boolean bottomNear, boolean topNear, boolean firstInChat) {
        currentMessageObject = messageObject;
        messageObject.forceUpdate = false;
        boolean out = messageObject.isOutOwner();
        boolean shimmer = delegate != null && delegate.shouldShowShimmerForMessage(messageObject);
        // a voice message shows its length, then its text once transcribed
        CharSequence text = messageObject.getVoiceTranscription() != null ? messageObject.getVoiceTranscription()
                : messageObject.isVoice() && messageObject.messageText.length() == 0 ? "\uD83C\uDFA4 " + (int) messageObject.getDuration() + " s" : messageObject.messageText;
        textView.setText(shimmer ? "\u2026" : text);
        TLRPC.MessageFwdHeader fwd = messageObject.messageOwner != null ? messageObject.messageOwner.fwd_from : null;
        String source = messageObject.isSaveFromOriginalSet && fwd != null && fwd.saved_from_peer != null ? peerName(fwd.saved_from_peer) : null;
        if (source != null && fwd.saved_from_id != null && DialogObject.getPeerDialogId(fwd.saved_from_id) != DialogObject.getPeerDialogId(fwd.saved_from_peer)) {
            source += ", " + peerName(fwd.saved_from_id);
        }
        sourceView.setText(source != null ? LocaleController.formatString(R.string.SavedFrom, source) : null);
        sourceView.setVisibility(source != null ? VISIBLE : GONE);
        textView.setTextColor(Theme.getColor(Theme.key_chat_messageTextIn));
        textView.setLinkTextColor(Theme.getColor(Theme.key_chat_messageLinkIn));
        bubbleBackground.setColor(out ? 0xffe2ffc7 : 0xffffffff);
        // A channel post: its info line (author, views, forwards, time) and its width, as the Posts page keeps them.
        TLRPC.Message owner = messageObject.messageOwner;
        OtherSettings posts = (OtherSettings) ForkControllerExtKt.forkController(currentAccount).getOtherManager().getSettings();
        boolean post = owner != null && owner.post;
        StringBuilder info = new StringBuilder();
        if (post) {
            if (posts.isChannelPostAuthorEnabled() && owner.post_author != null) info.append(owner.post_author).append("  ");
            if (posts.isChannelPostViewsEnabled() && owner.views > 0) info.append(owner.views).append(" views  ");
            if (posts.isForwardsCounterInChannelsEnabled() && owner.forwards > 0) info.append(owner.forwards).append(" forwards  ");
            if (posts.isChannelPostTimeEnabled()) info.append(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(owner.date * 1000L)));
        }
        infoView.setText(info.toString().trim());
        infoView.setVisibility(info.length() > 0 ? VISIBLE : GONE);
        boolean wide = post && posts.isChannelWidePostsEnabled();
        LayoutParams lp = (LayoutParams) bubble.getLayoutParams();
        lp.width = wide ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        lp.gravity = out ? Gravity.RIGHT : Gravity.LEFT;
        sender = messageObject.getDialogId() < 0 && !out ? MessagesController.getInstance(currentAccount).getUser(messageObject.getSenderId()) : null;
        avatarView.setVisibility(sender != null ? VISIBLE : GONE);
        if (sender != null) {
            UserCell.setAvatarLetter(avatarView, UserObject.getUserName(sender));
        }
        lp.leftMargin = AndroidUtilities.dp(out ? 60 : sender != null ? 48 : 8);
        lp.rightMargin = AndroidUtilities.dp(out || wide ? 8 : 60);
        lp.topMargin = AndroidUtilities.dp(topNear ? 1 : 3);
        lp.bottomMargin = AndroidUtilities.dp(bottomNear ? 1 : 3);
        bubble.setLayoutParams(lp);
        sideButton.setVisibility(isAiChat && canApplyAiResponse && !out && !shimmer ? VISIBLE : GONE);
        updateButtons(messageObject);
        StringBuilder reactions = new StringBuilder();
        if (messageObject.messageOwner != null && messageObject.messageOwner.reactions != null) {
            for (TLRPC.ReactionCount count : messageObject.messageOwner.reactions.results) {
                if (count.reaction instanceof TLRPC.TL_reactionEmoji) {
                    reactions.append(reactions.length() > 0 ? "  " : "").append(((TLRPC.TL_reactionEmoji) count.reaction).emoticon).append(' ').append(count.count);
                }
            }
        }
        reactionsView.setText(reactions);
        reactionsView.setVisibility(reactions.length() > 0 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
    }

    private String peerName(TLRPC.Peer peer) {
        long dialogId = DialogObject.getPeerDialogId(peer);
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.Chat chat = dialogId < 0 ? controller.getChat(-dialogId) : null;
        return dialogId > 0 ? UserObject.getUserName(controller.getUser(dialogId)) : chat != null ? chat.title : String.valueOf(dialogId);
    }

    /** One row of buttons under the text per row of the message's inline keyboard. */
    private void updateButtons(MessageObject messageObject) {
        buttonsLayout.removeAllViews();
        TLRPC.Message message = messageObject.messageOwner;
        if (message == null || message.reply_markup == null) {
            return;
        }
        for (TLRPC.TL_keyboardButtonRow row : message.reply_markup.rows) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (Object button : row.buttons) {
                if (!(button instanceof TL_keyboard.KeyboardButtonProto)) {
                    continue;
                }
                TL_keyboard.KeyboardButtonProto proto = (TL_keyboard.KeyboardButtonProto) button;
                TextView buttonView = new TextView(getContext());
                buttonView.setText(proto.text);
                buttonView.setGravity(Gravity.CENTER);
                buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                buttonView.setTextColor(Theme.getColor(Theme.key_chat_messageLinkIn));
                buttonView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
                buttonView.setOnClickListener(v -> {
                    if (delegate != null) {
                        delegate.didPressBotButton(this, proto);
                    }
                });
                rowLayout.addView(buttonView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
            }
            buttonsLayout.addView(rowLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 4, 0, 0));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sideButton.getVisibility() != GONE) {
            int x = bubble.getRight() + AndroidUtilities.dp(8);
            sideButton.layout(x, sideButton.getTop(), x + sideButton.getWidth(), sideButton.getBottom());
            sideButtonStartX = x;
        }
    }

    // A press on a link keeps it: released on it, the link opens; held, it goes as a long press; moved off, it is dropped.
    private boolean onTextTouch(TextView view, MotionEvent event) {
        int action = event.getActionMasked();
        if (delegate == null || !(view.getText() instanceof Spanned)) {
            return false;
        }
        // the filters' spoilers cover the whole text: a press anywhere on it is theirs
        boolean spoiler = MessagesFiltrationHelper.hasStopWordSpoilerEntity(currentMessageObject.messageOwner.entities);
        ClickableSpan link = spoiler ? null : linkAt(view, event);
        if (action == MotionEvent.ACTION_DOWN) {
            pressedLink = link;
            if (link != null) {
                postDelayed(linkLongPress, ViewConfiguration.getLongPressTimeout());
            }
            return spoiler || link != null;
        }
        if (spoiler && action == MotionEvent.ACTION_UP) {
            revealStopWords();
            return true;
        }
        ClickableSpan pressed = pressedLink;
        if (pressed == null || action == MotionEvent.ACTION_MOVE && link == pressed) {
            return pressed != null;
        }
        resetPressedLink(-1);
        if (action == MotionEvent.ACTION_UP && link == pressed) {
            delegate.didPressUrl(this, pressed, false);
        }
        return true;
    }

    private ClickableSpan pressedLink;

    private final Runnable linkLongPress = () -> {
        ClickableSpan link = pressedLink;
        pressedLink = null;
        if (link != null && delegate != null) {
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            delegate.didPressUrl(this, link, true);
        }
    };

    /** The link under the touch, if the touch is on the text of a line. */
    private static ClickableSpan linkAt(TextView view, MotionEvent event) {
        Layout layout = view.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - view.getTotalPaddingLeft() + view.getScrollX();
        int y = (int) event.getY() - view.getTotalPaddingTop() + view.getScrollY();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    /** A tap on the messages filters' spoilers shows the text, asking first unless the user chose not to be asked. */
    private void revealStopWords() {
        MessageObject message = currentMessageObject;
        Callbacks.Callback reveal = () -> {
            message.revealStopWords();
            if (message == currentMessageObject) {
                setMessageObject(message, null, false, false, false);
            }
        };
        if (MessagesFiltrationHelper.getShouldAskBeforeSpoilerReveal()) {
            MessagesFiltrationHelper.showStopWordSpoilerRevealAlertDialog(message.getDialogId(), message.getId(), reveal);
        } else {
            reveal.invoke();
            MessagesFiltrationHelper.onStopWordSpoilerRevealed(message.getDialogId(), message.getId());
        }
    }

    /** Drops a link's pressed state: its release or hold then does nothing. */
    public void resetPressedLink(int type) {
        // This stub ignores type and drops any pressed link. The messenger core's cell resets only
        // a pressed link of the given type, with -1 meaning any type.
        pressedLink = null;
        removeCallbacks(linkLongPress);
    }

    public void setHighlighted(boolean value) {
        highlighted = value;
        setBackgroundColor(value ? 0x220088ff : 0);
    }

    /**
     * This stub ignores value and only sets the view's pressed state. The messenger core's cell
     * also keeps value as its check-pressed state for drawing.
     */
    public void setCheckPressed(boolean value, boolean pressed) {
        setPressed(pressed);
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

    /** The bubble is a child view here, so the parent never draws it. */
    public boolean drawBackgroundInParent() {
        return false;
    }

    /**
     * This is an empty body in the stub. The messenger core's cell draws the bubble's background
     * here, including when its parent asks it to.
     */
    public void drawBackgroundInternal(Canvas canvas, boolean fromParent) {
    }

    /**
     * This always gives false in the stub. The messenger core's cell reports true when it has
     * content to draw outside its own bounds.
     */
    public boolean hasOutboundsContent() {
        return false;
    }

    /**
     * This is an empty body in the stub. The messenger core's cell draws here the content that
     * reaches outside its bounds.
     */
    public void drawOutboundsContent(Canvas canvas) {
    }

    /** Re-reads the poll's vote state after a vote was sent. */
    public void checkPollVoteSendingStatus(boolean animated) {
        if (currentMessageObject != null) {
            setMessageObject(currentMessageObject, null, false, false, false);
        }
    }
}
