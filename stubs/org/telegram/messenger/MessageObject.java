// Stand-in for the messenger core's MessageObject: a message of one account with its text, kind and
// media helpers (see README).
package org.telegram.messenger;

import android.text.Spannable;
import android.text.TextUtils;

import com.dalsaLix.utils.helper.MessagesFiltrationHelper;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.Components.AnimatedEmojiSpan;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.URLSpanNoUnderline;
import org.telegram.ui.Components.URLSpanReplacement;
import org.telegram.ui.Components.URLSpanUserMention;

import java.io.File;
import java.util.ArrayList;

/**
 * Wraps one server message of an account. The constructor builds messageText from the raw text and
 * its entities, picks a type from the kind of media, moves the text of a media message into
 * caption and then applies the stop-word filters. Static helpers classify the media by the
 * document's attributes. Unlike the real class, this one lays out no text and measures nothing:
 * generateLayout and the summary methods only rebuild messageText as spans.
 */
public class MessageObject {

    public static final int MESSAGE_SEND_STATE_SENT = 0;
    public static final int MESSAGE_SEND_STATE_SENDING = 1;
    public static final int MESSAGE_SEND_STATE_SEND_ERROR = 2;
    public static final int MESSAGE_SEND_STATE_EDITING = 3;

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VOICE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_GIF = 8;
    public static final int TYPE_FILE = 9;
    public static final int TYPE_DATE = 10;
    public static final int TYPE_ACTION_PHOTO = 11;
    public static final int TYPE_STICKER = 13;
    public static final int TYPE_MUSIC = 14;
    public static final int TYPE_ROUND_VIDEO = 5;
    public static final int TYPE_POLL = 17;

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public CharSequence caption;
    public int type = 1000;
    public int contentType;
    public MessageObject replyMessageObject;
    public boolean isSponsored;
    public byte[] sponsoredId;
    public String sponsoredUrl;
    public String sponsoredTitle;
    public boolean forceUpdate;
    public boolean forceAvatar;
    public float audioProgress;
    public float forceSeekTo = -1;
    public File speechFromTextFile;
    public TLRPC.TL_forumTopic replyToForumTopic;
    public boolean isFlickerLoading;
    public boolean isBookmarksChat;
    public boolean isSaveFromOriginalSet;
    private boolean isSummary;
    private boolean isAiChatMessage;
    private TLRPC.TL_textWithEntities summary;

    public static class TextLayoutBlock {
        public CharSequence text;
        public int charactersOffset;
        public int charactersEnd;
        public boolean code;
        public boolean quote;
        public String language;
        /** The block's laid-out text, once a cell has laid it out. */
        public android.text.StaticLayout textLayout;
    }

    /** The messages of one album. */
    public static class GroupedMessages {
        public long groupId;
        public ArrayList<MessageObject> messages = new ArrayList<>();
        /** The one message of the album that carries text, once calculated; null when none or several do. */
        public MessageObject captionMessage;

        /** Works out the album's group id and its caption message from its messages. */
        public void calculate() {
            // Unlike the real class, this works out no positions or sizes for the album's items.
            // It sets only groupId, taken from the last message, and captionMessage.
            captionMessage = null;
            int withCaption = 0;
            for (MessageObject message : messages) {
                groupId = message.getGroupId();
                if (!TextUtils.isEmpty(message.caption)) {
                    captionMessage = message;
                    withCaption++;
                }
            }
            if (withCaption != 1) {
                captionMessage = null;
            }
        }

        /** The message that stands for the album: the one with its caption, else the first. */
        public MessageObject findPrimaryMessageObject() {
            if (captionMessage != null) {
                return captionMessage;
            }
            return messages.isEmpty() ? null : messages.get(0);
        }
    }

    /** The album this message belongs to (0: none). */
    public long getGroupId() {
        return messageOwner.grouped_id;
    }

    /** Whether the message shows its AI summary in place of its text. */
    public boolean isSummarized() {
        return summary != null;
    }

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout) {
        this(accountNum, message, null, generateLayout, true);
    }

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        this(accountNum, message, null, generateLayout, checkMediaExists);
    }

    /**
     * The generateLayout and checkMediaExists arguments are ignored here. The real constructor
     * uses them to build the text layout and to look for the media file on disk.
     */
    public MessageObject(int accountNum, TLRPC.Message message, MessageObject replyToMessage, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = accountNum;
        messageOwner = message;
        replyMessageObject = replyToMessage;
        if (message.dialog_id == 0) {
            message.dialog_id = getDialogId(message);
        }
        messageText = message.entities == null || message.entities.isEmpty() ? (message.message != null ? message.message : "") : withEntities(message.message, message.entities);
        if (message.action != null) {
            type = TYPE_DATE;
            if (message.action.title != null && TextUtils.isEmpty(messageText)) {
                messageText = message.action.title;
            }
        } else if (isRoundVideoMessage(message)) {
            type = TYPE_ROUND_VIDEO;
        } else if (isVoiceMessage(message)) {
            type = TYPE_VOICE;
        } else if (isMusicMessage(message)) {
            type = TYPE_MUSIC;
        } else if (isGifMessage(message)) {
            type = TYPE_GIF;
        } else if (isVideoMessage(message)) {
            type = TYPE_VIDEO;
        } else if (isStickerMessage(message)) {
            type = TYPE_STICKER;
        } else if (getMedia(message) instanceof TLRPC.TL_messageMediaPhoto) {
            type = TYPE_PHOTO;
        } else if (getMedia(message) instanceof TLRPC.TL_messageMediaPoll) {
            type = TYPE_POLL;
        } else if (getDocument(message) != null) {
            type = TYPE_FILE;
        } else {
            type = TYPE_TEXT;
        }
        if (type != TYPE_TEXT && type != TYPE_DATE && !TextUtils.isEmpty(message.message)) {
            caption = message.message;
        }
        if (type != TYPE_DATE) {
            checkStopWords();
        }
    }

    /**
     * The messages filters (the fork's): a message that holds a word of an enabled filter shows its text under the
     * filters' own spoilers. Answers whether they came or went, so that a shown message is drawn again.
     */
    public boolean checkStopWords() {
        ArrayList<TLRPC.MessageEntity> entities = MessagesFiltrationHelper.getNonStopWordsEntities(messageOwner.entities);
        if (summary == null && MessagesFiltrationHelper.hasStopWords(messageOwner.message, messageOwner, currentAccount)) {
            entities.addAll(MessagesFiltrationHelper.generateStopWordSpoilerEntities(entities, messageOwner.message.length()));
        }
        return setTextEntities(entities);
    }

    /** The text without the filters' spoilers, once a tap revealed it. */
    public void revealStopWords() {
        setTextEntities(MessagesFiltrationHelper.getNonStopWordsEntities(messageOwner.entities));
    }

    private boolean setTextEntities(ArrayList<TLRPC.MessageEntity> entities) {
        boolean changed = MessagesFiltrationHelper.getStopWordSpoilersHash(entities) != MessagesFiltrationHelper.getStopWordSpoilersHash(messageOwner.entities);
        messageOwner.entities = entities;
        if (changed) {
            messageText = withEntities(messageOwner.message, entities);
        }
        return changed;
    }

    public static long getDialogId(TLRPC.Message message) {
        if (message.dialog_id == 0 && message.peer_id != null) {
            if (message.peer_id.chat_id != 0) {
                message.dialog_id = -message.peer_id.chat_id;
            } else if (message.peer_id.channel_id != 0) {
                message.dialog_id = -message.peer_id.channel_id;
            } else if (message.from_id == null || isOut(message)) {
                message.dialog_id = message.peer_id.user_id;
            } else {
                message.dialog_id = message.from_id.user_id;
            }
        }
        return message.dialog_id;
    }

    public static long getPeerId(TLRPC.Peer peer) {
        return DialogObject.getPeerDialogId(peer);
    }

    public static boolean isOut(TLRPC.Message message) {
        return message.out;
    }

    public static TLRPC.MessageMedia getMedia(TLRPC.Message message) {
        return message == null ? null : message.media;
    }

    public static TLRPC.Document getDocument(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        return media != null ? media.document : null;
    }

    private static TLRPC.DocumentAttribute findAttribute(TLRPC.Document document, Class<? extends TLRPC.DocumentAttribute> type) {
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (type.isInstance(attribute)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    public static boolean isVoiceMessage(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        if (media instanceof TLRPC.TL_messageMediaDocument && ((TLRPC.TL_messageMediaDocument) media).voice) {
            return true;
        }
        TLRPC.DocumentAttribute audio = findAttribute(getDocument(message), TLRPC.TL_documentAttributeAudio.class);
        return audio != null && audio.voice;
    }

    public static boolean isMusicMessage(TLRPC.Message message) {
        TLRPC.DocumentAttribute audio = findAttribute(getDocument(message), TLRPC.TL_documentAttributeAudio.class);
        return audio != null && !audio.voice;
    }

    public static boolean isRoundVideoMessage(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        if (media instanceof TLRPC.TL_messageMediaDocument && ((TLRPC.TL_messageMediaDocument) media).round) {
            return true;
        }
        TLRPC.DocumentAttribute video = findAttribute(getDocument(message), TLRPC.TL_documentAttributeVideo.class);
        return video != null && video.round_message;
    }

    public static boolean isGifMessage(TLRPC.Message message) {
        TLRPC.Document document = getDocument(message);
        return document != null && ("video/mp4".equals(document.mime_type) || "image/gif".equals(document.mime_type))
                && findAttribute(document, TLRPC.TL_documentAttributeAnimated.class) != null;
    }

    public static boolean isVideoMessage(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        if (media instanceof TLRPC.TL_messageMediaDocument && ((TLRPC.TL_messageMediaDocument) media).video) {
            return !isRoundVideoMessage(message);
        }
        TLRPC.DocumentAttribute video = findAttribute(getDocument(message), TLRPC.TL_documentAttributeVideo.class);
        return video != null && !video.round_message && !isGifMessage(message);
    }

    public static boolean isStickerMessage(TLRPC.Message message) {
        return findAttribute(getDocument(message), TLRPC.TL_documentAttributeSticker.class) != null;
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    public long getFromChatId() {
        return messageOwner.from_id != null ? getPeerId(messageOwner.from_id) : getDialogId();
    }

    public long getSenderId() {
        return getFromChatId();
    }

    // The sender as a user, or as a chat for a post sent on behalf of a chat.
    public org.telegram.tgnet.TLObject getFromPeerObject() {
        long fromId = getFromChatId();
        MessagesController controller = MessagesController.getInstance(currentAccount);
        return fromId > 0 ? controller.getUser(fromId) : controller.getChat(-fromId);
    }

    // The group or channel the message is in; 0 in a private chat.
    public long getChatId() {
        TLRPC.Peer peer = messageOwner.peer_id;
        return peer == null ? 0 : peer.channel_id != 0 ? peer.channel_id : peer.chat_id;
    }

    public TLRPC.Document getDocument() {
        return getDocument(messageOwner);
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    /** Sent by the signed-in user (here the same as isOut: no channel posts are signed as another owner). */
    public boolean isOutOwner() {
        return messageOwner.out;
    }

    public boolean isSending() {
        return messageOwner.send_state == MESSAGE_SEND_STATE_SENDING && messageOwner.id < 0;
    }

    public boolean isSendError() {
        return messageOwner.send_state == MESSAGE_SEND_STATE_SEND_ERROR && messageOwner.id < 0;
    }

    public boolean isSent() {
        return messageOwner.send_state == MESSAGE_SEND_STATE_SENT || messageOwner.id > 0;
    }

    public boolean isVoice() {
        return isVoiceMessage(messageOwner);
    }

    public boolean isMusic() {
        return isMusicMessage(messageOwner);
    }

    public boolean isRoundVideo() {
        return isRoundVideoMessage(messageOwner);
    }

    public boolean isVideo() {
        return isVideoMessage(messageOwner);
    }

    public boolean isGif() {
        return isGifMessage(messageOwner);
    }

    public boolean isSticker() {
        return isStickerMessage(messageOwner);
    }

    /** A sticker whose document holds its premium effect (a video size of type "f"). */
    public boolean isPremiumSticker() {
        if (isSticker()) {
            for (TLRPC.VideoSize size : getDocument(messageOwner).video_thumbs) {
                if ("f".equals(size.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPoll() {
        return getMedia(messageOwner) instanceof TLRPC.TL_messageMediaPoll;
    }

    public double getDuration() {
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio || attribute instanceof TLRPC.TL_documentAttributeVideo) {
                    return attribute.duration;
                }
            }
        }
        return 0;
    }

    public String getVoiceTranscription() {
        return messageOwner == null ? null : messageOwner.voiceTranscription;
    }

    public boolean isVoiceTranscriptionOpen() {
        return messageOwner != null && messageOwner.voiceTranscriptionOpen && (isVoice() || isRoundVideo());
    }

    // View-once media are not sent in this build.
    public boolean isVoiceOnce() {
        // Always false here, unlike the real class, which works this out from the message's media.
        return false;
    }

    public boolean isRoundOnce() {
        return false;
    }

    public boolean isLivePhoto() {
        return false;
    }

    public boolean isStory() {
        // Always false here, unlike the real class, which recognises a story carried as the
        // message's media.
        return false;
    }

    public boolean isDice() {
        // Always false here, while the real class answers true for dice media.
        return false;
    }

    public boolean isAnimatedEmoji() {
        TLRPC.Document document = getDocument();
        return document != null && findAttribute(document, TLRPC.TL_documentAttributeCustomEmoji.class) != null;
    }

    public static boolean isTextColorEmoji(TLRPC.Document document) {
        TLRPC.DocumentAttribute attribute = findAttribute(document, TLRPC.TL_documentAttributeCustomEmoji.class);
        return attribute != null && attribute.text_color;
    }

    // A message the AI answers with, or the AI summary of a chat: shown in the AI sheet, not stored.
    public void markAsSummary() {
        isSummary = true;
    }

    public boolean isSummary() {
        return isSummary;
    }

    public void markAsAiChatMessage() {
        isAiChatMessage = true;
    }

    public boolean isAiChatMessage() {
        return isAiChatMessage;
    }

    public void generateLayout(TLRPC.User fromUser) {
        // The fromUser argument goes unused and no TextLayoutBlock list is built, unlike the real
        // generateLayout. Only messageText is rebuilt, from the summary while one is shown.
        messageText = summary != null ? withEntities(summary.text, summary.entities) : withEntities(messageOwner.message, messageOwner.entities);
    }

    // Button sizes are measured by the cell that draws the message.
    public void measureInlineBotButtons() {
    }

    public static TLRPC.ReplyMarkup createSingleButtonMarkup(TL_keyboard.KeyboardButtonProto button) {
        TLRPC.KeyboardButton keyboardButton = new TLRPC.KeyboardButton();
        keyboardButton.text = button.text;
        keyboardButton.url = button.getUrl();
        TLRPC.TL_keyboardButtonRow row = new TLRPC.TL_keyboardButtonRow();
        row.buttons.add(keyboardButton);
        TLRPC.ReplyMarkup markup = new TLRPC.ReplyMarkup();
        markup.rows.add(row);
        return markup;
    }

    public static void updatePollResults(TLRPC.TL_messageMediaPoll media, TLRPC.PollResults results) {
        if (media == null || results == null) {
            return;
        }
        if (media.results == null || !results.min) {
            media.results = results;
        } else {
            media.results.total_voters = results.total_voters;
            for (TLRPC.TL_pollAnswerVoters voters : results.results) {
                for (TLRPC.TL_pollAnswerVoters old : media.results.results) {
                    if (java.util.Arrays.equals(old.option, voters.option)) {
                        old.voters = voters.voters;
                    }
                }
            }
        }
    }

    // Own messages may always be deleted; in groups and channels admins with the right may delete others'.
    public static boolean canDeleteMessage(int currentAccount, boolean inScheduleMode, TLRPC.Message message, TLRPC.Chat chat) {
        // The currentAccount and inScheduleMode arguments are ignored here, while the real check
        // also takes scheduled mode into account and weighs the chat's rights per kind of message.
        if (message == null || message.id < 0) {
            return true;
        }
        if (chat == null) {
            return true;
        }
        if (ChatObject.isChannel(chat)) {
            return message.out || ChatObject.canUserDoAction(chat, ChatObject.ACTION_DELETE_MESSAGES);
        }
        return message.out || chat.creator || chat.admin_rights != null && chat.admin_rights.delete_messages;
    }

    // Puts the entities on the text as spans; answers whether a link was among them.
    public static boolean addEntitiesToText(CharSequence text, ArrayList<TLRPC.MessageEntity> entities, boolean out, boolean usernames, boolean photoViewer, boolean useManualParse) {
        // The photoViewer and useManualParse arguments go unused, and only the entity kinds below
        // become spans. The real method also finds usernames and hashtags in the text itself when
        // useManualParse is set.
        if (!(text instanceof Spannable) || entities == null) {
            return false;
        }
        Spannable spannable = (Spannable) text;
        boolean hasUrls = false;
        for (TLRPC.MessageEntity entity : entities) {
            int start = Math.max(0, entity.offset);
            int end = Math.min(spannable.length(), entity.offset + entity.length);
            if (start >= end) {
                continue;
            }
            Object span = null;
            int flags = MediaDataController.styleFlagsOf(entity);
            if (flags != 0) {
                span = new TextStyleSpan(new TextStyleSpan.TextStyleRun(flags));
            } else if (entity instanceof TLRPC.TL_messageEntityTextUrl) {
                span = new URLSpanReplacement(entity.url);
                hasUrls = true;
            } else if (entity instanceof TLRPC.TL_messageEntityMentionName) {
                span = new URLSpanUserMention(String.valueOf(entity.user_id), out ? 1 : 0);
            } else if (entity instanceof TLRPC.TL_messageEntityCustomEmoji) {
                span = new AnimatedEmojiSpan(entity.document_id, null);
            } else if (entity instanceof TLRPC.TL_messageEntityBlockquote) {
                QuoteSpan.putQuote(spannable, start, end, entity.collapsed);
            } else if (entity instanceof TLRPC.TL_messageEntityUrl || entity instanceof TLRPC.TL_messageEntityEmail
                    || entity instanceof TLRPC.TL_messageEntityPhone || usernames && entity instanceof TLRPC.TL_messageEntityMention
                    || entity instanceof TLRPC.TL_messageEntityHashtag || entity instanceof TLRPC.TL_messageEntityBotCommand
                    || entity instanceof TLRPC.TL_messageEntityCashtag || entity instanceof TLRPC.TL_messageEntityBankCard) {
                String value = spannable.subSequence(start, end).toString();
                if (entity instanceof TLRPC.TL_messageEntityEmail) {
                    value = "mailto:" + value;
                } else if (entity instanceof TLRPC.TL_messageEntityPhone) {
                    value = "tel:" + value;
                }
                span = new URLSpanNoUnderline(value);
                hasUrls |= entity instanceof TLRPC.TL_messageEntityUrl;
            }
            if (span != null) {
                spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return hasUrls;
    }

    private static CharSequence withEntities(String text, ArrayList<TLRPC.MessageEntity> entities) {
        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder(text == null ? "" : text);
        addEntitiesToText(builder, entities, false, true, false, false);
        return builder;
    }

    // Replaces the text of the message (an AI answer as it streams in).
    public void applyNewTextWithEntities(CharSequence text, ArrayList<TLRPC.MessageEntity> entities) {
        messageOwner.message = text == null ? "" : text.toString();
        messageOwner.entities = entities != null ? entities : new ArrayList<>();
        messageText = withEntities(messageOwner.message, messageOwner.entities);
        // the cell that shows it binds it again
        forceUpdate = true;
    }

    // Shows the summary in place of the text, or the text again.
    public void updateSummarization(boolean show, TLRPC.TL_textWithEntities summary) {
        if (show && summary != null) {
            this.summary = summary;
            messageText = withEntities(summary.text, summary.entities);
        } else {
            this.summary = null;
            messageText = withEntities(messageOwner.message, messageOwner.entities);
        }
    }

    public boolean isYouTubeVideo() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        if (media == null || media.webpage == null) {
            return false;
        }
        String site = media.webpage.site_name;
        String url = media.webpage.url;
        return "YouTube".equalsIgnoreCase(site) || url != null && (url.contains("youtube.com/") || url.contains("youtu.be/"));
    }
}
