// Stand-in for the messenger core's MessageObject: a message of one account with its text, kind and
// media helpers (see README).
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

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

    public static class TextLayoutBlock {
        public CharSequence text;
        public int charactersOffset;
        public int charactersEnd;
        public boolean code;
        public boolean quote;
        public String language;
    }

    public static class GroupedMessages {
        public long groupId;
        public ArrayList<MessageObject> messages = new ArrayList<>();
    }

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout) {
        this(accountNum, message, null, generateLayout, true);
    }

    public MessageObject(int accountNum, TLRPC.Message message, MessageObject replyToMessage, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = accountNum;
        messageOwner = message;
        replyMessageObject = replyToMessage;
        if (message.dialog_id == 0) {
            message.dialog_id = getDialogId(message);
        }
        messageText = message.message != null ? message.message : "";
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

    public boolean isPoll() {
        return getMedia(messageOwner) instanceof TLRPC.TL_messageMediaPoll;
    }
}
