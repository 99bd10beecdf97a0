// Stand-in for the messenger core's TLRPC: the data holders and requests of the messenger
// protocol that the project names, as plain fields. Requests are answered by the messenger server
// stand-in (server/MessengerServer). User and Document write themselves to SerializedData and
// read themselves back (see README).
package org.telegram.tgnet;

import org.telegram.tgnet.tl.TL_wallet;

import java.util.ArrayList;

/**
 * Holds the messenger protocol's data holders and requests as plain public fields. Only User and
 * Document read and write themselves. Each writes one constructor id and then a fixed run of
 * fields. Its static TLdeserialize takes an id the caller has already read from the stream, builds
 * the matching subclass and calls readParams, which reads the fields in the same order
 * serializeToStream wrote them. On an unknown id it throws when exception is true and returns null
 * otherwise. Every other type here keeps TLObject's empty serializeToStream and readParams, so it
 * writes and reads nothing, unlike the real classes, which each serialize their own fields.
 */
public class TLRPC {

    public static final int MESSAGE_FLAG_REPLY = 0x00000008;
    public static final int MESSAGE_FLAG_FWD = 0x00000004;
    public static final int MESSAGE_FLAG_HAS_FROM_ID = 0x00000100;

    // ---- errors and plain results ----

    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class Bool extends TLObject {
    }

    public static class TL_boolTrue extends Bool {
    }

    public static class Vector extends TLObject {
        public ArrayList<Object> objects = new ArrayList<>();
    }

    public static class TL_dataJSON extends TLObject {
        public String data;
    }

    // ---- peers ----

    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    public static class InputPeer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    public static class InputUser extends TLObject {
        public long user_id;
        public long access_hash;
    }

    public static class TL_inputUserSelf extends InputUser {
    }

    public static class TL_inputUser extends InputUser {
    }

    public static class InputChannel extends TLObject {
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputChannel extends InputChannel {
    }

    // ---- users ----

    public static class UserStatus extends TLObject {
        public int expires;
    }

    public static class TL_userStatusRecently extends UserStatus {
    }

    /** A premium user's emoji status: a custom emoji's document. */
    public static class EmojiStatus extends TLObject {
    }

    public static class TL_emojiStatus extends EmojiStatus {
        public long document_id;
    }

    public static class UserProfilePhoto extends TLObject {
        public int dc_id;
        /** The profile picture is a video (an animated avatar). */
        public boolean has_video;
    }

    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public ArrayList<TL_username> usernames = new ArrayList<>();
        public long access_hash;
        public String phone;
        public UserProfilePhoto photo;
        public UserStatus status;
        public EmojiStatus emoji_status;
        public int flags;
        public boolean self;
        public boolean contact;
        public boolean deleted;
        public boolean bot;
        public boolean bot_has_main_app;
        public boolean verified;
        public boolean restricted;
        public boolean fake;
        public boolean support;
        public boolean premium;
        public boolean min;
        public int bot_info_version;
        public int bot_active_users;
        public String lang_code;
        public ArrayList<RestrictionReason> restriction_reason = new ArrayList<>();
        public TL_wallet.card wallet_card;

        /**
         * The only User id this stub knows, so every User goes through one fixed layout, unlike
         * the real class, which tells several layouts apart by their constructor ids.
         */
        private static final int CONSTRUCTOR = 0x2f1e_5a01;

        public static User TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            if (constructor != CONSTRUCTOR) {
                if (exception) {
                    throw new RuntimeException(String.format("can't parse magic %x in User", constructor));
                }
                return null;
            }
            // A recognised id always yields a TL_user.
            User result = new TL_user();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(SerializedData stream, boolean exception) {
            // Reads in exactly the order serializeToStream writes. photo, status, emoji_status,
            // usernames, restriction_reason, wallet_card and the booleans restricted, fake,
            // support and min are neither written nor read. They come back as the class defaults
            // (null, empty lists, false), unlike the real TL_user, which carries them under flag
            // bits.
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            flags = stream.readInt32(exception);
            first_name = stream.readString(exception);
            last_name = stream.readString(exception);
            username = stream.readString(exception);
            phone = stream.readString(exception);
            lang_code = stream.readString(exception);
            bot_info_version = stream.readInt32(exception);
            // These bit values 1 to 64 are this stub's own layout, not the protocol's flag bits.
            self = (flags & 1) != 0;
            bot = (flags & 2) != 0;
            premium = (flags & 4) != 0;
            verified = (flags & 8) != 0;
            deleted = (flags & 16) != 0;
            contact = (flags & 32) != 0;
            bot_has_main_app = (flags & 64) != 0;
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            // Overwrites flags with a value built only from the seven booleans, so any other bit
            // set in flags is lost on a round trip. For example, with self and premium set, flags
            // = 1 | 4 = 5. Reading it back gives self (5 & 1) true, bot (5 & 2 = 0) false and
            // premium (5 & 4) true.
            flags = (self ? 1 : 0) | (bot ? 2 : 0) | (premium ? 4 : 0) | (verified ? 8 : 0)
                    | (deleted ? 16 : 0) | (contact ? 32 : 0) | (bot_has_main_app ? 64 : 0);
            // The id goes first. The reader must take this int off the stream itself and pass it
            // to TLdeserialize, which does not read it.
            stream.writeInt32(CONSTRUCTOR);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeInt32(flags);
            stream.writeString(first_name);
            stream.writeString(last_name);
            stream.writeString(username);
            stream.writeString(phone);
            stream.writeString(lang_code);
            stream.writeInt32(bot_info_version);
        }
    }

    public static class TL_user extends User {
    }

    public static class TL_username extends TLObject {
        public String username;
        public boolean active;
        public boolean editable;
    }

    public static class RestrictionReason extends TLObject {
        public String platform;
        public String reason;
        public String text;
    }

    public static class BotInfo extends TLObject {
        public long user_id;
        public String description;
    }

    public static class TL_botInfo extends BotInfo {
    }

    public static class UserFull extends TLObject {
        public long id;
        public User user;
        public String about;
        public BotInfo bot_info;
        public int flags;
        public boolean blocked;
        public int folder_id;
        public TL_wallet.card wallet_card;
        public org.telegram.tgnet.tl.TL_account.TL_birthday birthday;
        public int stargifts_count;
    }

    public static class TL_userFull extends UserFull {
    }

    // ---- chats ----

    public static class TL_chatAdminRights extends TLObject {
        public boolean delete_messages;
        public boolean anonymous;
        public boolean other;
    }

    /** The rights a channel's admin takes from a member: view_messages is a removal. */
    public static class TL_chatBannedRights extends TLObject {
        public boolean view_messages;
        public int until_date;
    }

    public static class ChatPhoto extends TLObject {
        public int dc_id;
    }

    /** An invite link's preview: the chat when the user can already see it. */
    public static class ChatInvite extends TLObject {
        public Chat chat;
        public String title;
    }

    public static class Chat extends TLObject {
        public long id;
        public String title;
        public String username;
        public ArrayList<TL_username> usernames = new ArrayList<>();
        public long access_hash;
        public ChatPhoto photo;
        public int participants_count;
        public int date;
        public int version;
        public int flags;
        public boolean creator;
        public boolean left;
        public boolean deactivated;
        public boolean broadcast;
        public boolean megagroup;
        public boolean gigagroup;
        public boolean forum;
        public boolean verified;
        public boolean fake;
        public boolean min;
        public boolean signatures;
        public boolean signature_profiles;
        public boolean noforwards;
        public TL_chatAdminRights admin_rights;
        public ArrayList<RestrictionReason> restriction_reason = new ArrayList<>();

        /** A broadcast channel (a megagroup is a group). */
        public boolean isChannel() {
            return org.telegram.messenger.ChatObject.isChannelAndNotMegaGroup(this);
        }
        public InputChannel migrated_to;
    }

    public static class TL_chat extends Chat {
    }

    public static class TL_channel extends Chat {
    }

    public static class ChatFull extends TLObject {
        public long id;
        public String about;
        public int participants_count;
        public long migrated_from_chat_id;
        public int folder_id;
        public int flags;
        public ChatParticipants participants;
    }

    public static class ChatParticipant extends TLObject {
        public long user_id;
    }

    public static class TL_chatParticipant extends ChatParticipant {
    }

    public static class ChatParticipants extends TLObject {
        public long chat_id;
        public ArrayList<ChatParticipant> participants = new ArrayList<>();
    }

    public static class TL_chatParticipants extends ChatParticipants {
    }

    public static class TL_chatFull extends ChatFull {
    }

    public static class TL_channelFull extends ChatFull {
    }

    public static class TL_messages_chatFull extends TLObject {
        public ChatFull full_chat;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_forumTopic extends TLObject {
        public int id;
        public int date;
        public String title;
        public int icon_color;
        public long icon_emoji_id;
        public int top_message;
        public int unread_count;
        public boolean my;
        public boolean closed;
        public boolean pinned;
        public boolean hidden;
        public Peer from_id;
        public int flags;
    }

    // ---- messages ----

    public static class MessageEntity extends TLObject {
        public int offset;
        public int length;
        public String url;
        public String language;
        public long user_id;
        public long document_id;
        public boolean collapsed;
    }

    public static class TL_messageEntityUnknown extends MessageEntity {
    }

    public static class TL_messageEntityMention extends MessageEntity {
    }

    public static class TL_messageEntityHashtag extends MessageEntity {
    }

    public static class TL_messageEntityCashtag extends MessageEntity {
    }

    public static class TL_messageEntityBotCommand extends MessageEntity {
    }

    public static class TL_messageEntityUrl extends MessageEntity {
    }

    public static class TL_messageEntityEmail extends MessageEntity {
    }

    public static class TL_messageEntityPhone extends MessageEntity {
    }

    public static class TL_messageEntityBold extends MessageEntity {
    }

    public static class TL_messageEntityItalic extends MessageEntity {
    }

    public static class TL_messageEntityUnderline extends MessageEntity {
    }

    public static class TL_messageEntityStrike extends MessageEntity {
    }

    public static class TL_messageEntityCode extends MessageEntity {
    }

    public static class TL_messageEntityPre extends MessageEntity {
    }

    public static class TL_messageEntityTextUrl extends MessageEntity {
    }

    public static class TL_messageEntityMentionName extends MessageEntity {
    }

    public static class TL_messageEntitySpoiler extends MessageEntity {
        // set on the spoilers that hide a filtered stop word (MessagesFiltrationHelper)
        public boolean isStopWord;
    }

    public static class TL_messageEntityBlockquote extends MessageEntity {
    }

    public static class TL_messageEntityBankCard extends MessageEntity {
    }

    public static class TL_messageEntityCustomEmoji extends MessageEntity {
    }

    public static class TL_textWithEntities extends TLObject {
        public String text;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
    }

    public static class MessageFwdHeader extends TLObject {
        public int flags;
        public boolean imported;
        public Peer from_id;
        public String from_name;
        public int date;
        public String post_author;
        public Peer saved_from_peer;
        public int saved_from_msg_id;
        public Peer saved_from_id;
    }

    public static class TL_messageFwdHeader extends MessageFwdHeader {
    }

    public static class MessageReplyHeader extends TLObject {
        public int flags;
        public boolean forum_topic;
        public boolean quote;
        public int reply_to_msg_id;
        public int reply_to_top_id;
    }

    public static class TL_messageReplyHeader extends MessageReplyHeader {
    }

    /** The message that a sent one answers. */
    public static class InputReplyTo extends TLObject {
        public int reply_to_msg_id;
    }

    public static class TL_inputReplyToMessage extends InputReplyTo {
    }

    public static class Reaction extends TLObject {
    }

    public static class TL_reactionEmoji extends Reaction {
        public String emoticon;
    }

    public static class TL_reactionCustomEmoji extends Reaction {
        public long document_id;
    }

    public static class ReactionCount extends TLObject {
        public int flags;
        public int chosen_order;
        public boolean chosen;
        public Reaction reaction;
        public int count;
    }

    public static class TL_reactionCount extends ReactionCount {
    }

    public static class MessageReactions extends TLObject {
        public int flags;
        public boolean min;
        public ArrayList<ReactionCount> results = new ArrayList<>();
    }

    public static class TL_messageReactions extends MessageReactions {
    }

    public static class TL_availableReaction extends TLObject {
        public String reaction;
        public String title;
        public Document static_icon;
        public boolean inactive;
        public boolean premium;
    }

    public static class TL_messageReplies extends TLObject {
        public int replies;
        public int max_id;
        public long channel_id;
    }

    public static class ReplyMarkup extends TLObject {
        public ArrayList<TL_keyboardButtonRow> rows = new ArrayList<>();
    }

    public static class TL_keyboardButtonRow extends TLObject {
        public ArrayList<KeyboardButton> buttons = new ArrayList<>();
    }

    public static class KeyboardButton extends TLObject {
        public String text;
        public String url;
        public byte[] data;
    }

    public static class Message extends TLObject {
        public int id;
        /** The album the message belongs to (0: none). */
        public long grouped_id;
        public Peer from_id;
        public Peer peer_id;
        public int date;
        public int edit_date;
        public String message;
        public MessageMedia media;
        public MessageAction action;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public MessageFwdHeader fwd_from;
        public MessageReplyHeader reply_to;
        public MessageReactions reactions;
        public TL_messageReplies replies;
        public ReplyMarkup reply_markup;
        public ArrayList<RestrictionReason> restriction_reason = new ArrayList<>();
        public int flags;
        public boolean out;
        public boolean silent;
        public boolean post;
        public boolean legacy;
        public boolean pinned;
        public boolean noforwards;
        public boolean unread;
        public int views;
        public int forwards;
        public String post_author;
        public long dialog_id;
        public long random_id;
        public int send_state;
        public int fwd_msg_id;
        public int reply_to_msg_id;
        public String voiceTranscription;
        public boolean voiceTranscriptionOpen;
        public boolean voiceTranscriptionFinal;
        public String originalLanguage;
        /** The message's text in translatedToLanguage, once translated. */
        public TL_textWithEntities translatedText;
        public String translatedToLanguage;
        public long paid_message_stars;
    }

    public static class TL_message extends Message {
    }

    public static class TL_messageService extends Message {
    }

    public static class TL_messageEmpty extends Message {
    }

    // ---- media ----

    public static class PhotoSize extends TLObject {
        public String type;
        public int w;
        public int h;
        public int size;
        public byte[] bytes;
    }

    public static class TL_photoSize extends PhotoSize {
    }

    public static class TL_photoStrippedSize extends PhotoSize {
    }

    public static class Photo extends TLObject {
        public long id;
        public long access_hash;
        public int date;
        public int dc_id;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
    }

    public static class TL_photo extends Photo {
    }

    /** A document's animated thumbnail; of type "f", a premium sticker's effect. */
    public static class VideoSize extends TLObject {
        public String type;
    }

    public static class DocumentAttribute extends TLObject {
        public int w;
        public int h;
        public double duration;
        public String alt;
        public String file_name;
        public String title;
        public boolean voice;
        public boolean round_message;
        public boolean supports_streaming;
        public boolean mask;
        public boolean free;
        public boolean text_color;
        public byte[] waveform;
        public int flags;
    }

    public static class TL_documentAttributeImageSize extends DocumentAttribute {
    }

    public static class TL_documentAttributeAnimated extends DocumentAttribute {
    }

    public static class TL_documentAttributeSticker extends DocumentAttribute {
    }

    public static class TL_documentAttributeCustomEmoji extends DocumentAttribute {
    }

    public static class TL_documentAttributeVideo extends DocumentAttribute {
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
    }

    public static class TL_documentAttributeFilename extends DocumentAttribute {
    }

    public static class Document extends TLObject {
        public long id;
        public long access_hash;
        public int date;
        public String mime_type;
        public long size;
        public int dc_id;
        public long user_id;
        public String file_name;
        public String file_name_fixed;
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();
        public ArrayList<VideoSize> video_thumbs = new ArrayList<>();
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();

        private static final int CONSTRUCTOR = 0x2f1e_5d01;
        /**
         * A second id marks an empty document. In this stub that document carries only its id.
         */
        private static final int CONSTRUCTOR_EMPTY = 0x2f1e_5d00;

        public static Document TLdeserialize(SerializedData stream, int constructor, boolean exception) {
            Document result;
            if (constructor == CONSTRUCTOR) {
                result = new TL_document();
            } else if (constructor == CONSTRUCTOR_EMPTY) {
                result = new TL_documentEmpty();
            } else {
                if (exception) {
                    throw new RuntimeException(String.format("can't parse magic %x in Document", constructor));
                }
                return null;
            }
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(SerializedData stream, boolean exception) {
            id = stream.readInt64(exception);
            // Matches serializeToStream, which writes just the id for TL_documentEmpty. Reading on
            // past it would take the next object's bytes.
            if (this instanceof TL_documentEmpty) {
                return;
            }
            // thumbs and video_thumbs are not part of this layout. After a round trip they come
            // back as empty lists.
            access_hash = stream.readInt64(exception);
            date = stream.readInt32(exception);
            mime_type = stream.readString(exception);
            size = stream.readInt64(exception);
            dc_id = stream.readInt32(exception);
            file_name = stream.readString(exception);
            file_name_fixed = stream.readString(exception);
            // With a count of zero or below, the loop does not run and attributes stays empty.
            int count = stream.readInt32(exception);
            for (int a = 0; a < count; a++) {
                int kind = stream.readInt32(exception);
                DocumentAttribute attribute;
                // These kind numbers 1 to 7 are this stub's own. The real attributes each carry
                // their own constructor id and fields. Any other kind, 0 included, gives a plain
                // DocumentAttribute.
                switch (kind) {
                    case 1: attribute = new TL_documentAttributeImageSize(); break;
                    case 2: attribute = new TL_documentAttributeVideo(); break;
                    case 3: attribute = new TL_documentAttributeSticker(); break;
                    case 4: attribute = new TL_documentAttributeFilename(); break;
                    case 5: attribute = new TL_documentAttributeAudio(); break;
                    case 6: attribute = new TL_documentAttributeAnimated(); break;
                    case 7: attribute = new TL_documentAttributeCustomEmoji(); break;
                    default: attribute = new DocumentAttribute(); break;
                }
                // Every kind reads the same six fields. title, waveform, mask, free and text_color
                // are not carried and come back as defaults.
                attribute.w = stream.readInt32(exception);
                attribute.h = stream.readInt32(exception);
                attribute.duration = stream.readDouble(exception);
                attribute.alt = stream.readString(exception);
                attribute.file_name = stream.readString(exception);
                attribute.flags = stream.readInt32(exception);
                // For example, flags 5 (1 | 4) gives round_message true, supports_streaming false
                // (5 & 2 = 0) and voice true.
                attribute.round_message = (attribute.flags & 1) != 0;
                attribute.supports_streaming = (attribute.flags & 2) != 0;
                attribute.voice = (attribute.flags & 4) != 0;
                attributes.add(attribute);
            }
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            if (this instanceof TL_documentEmpty) {
                stream.writeInt32(CONSTRUCTOR_EMPTY);
                stream.writeInt64(id);
                return;
            }
            stream.writeInt32(CONSTRUCTOR);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeInt32(date);
            stream.writeString(mime_type);
            stream.writeInt64(size);
            stream.writeInt32(dc_id);
            stream.writeString(file_name);
            stream.writeString(file_name_fixed);
            stream.writeInt32(attributes.size());
            for (DocumentAttribute attribute : attributes) {
                // A plain DocumentAttribute, or any subclass outside these seven, is written as
                // kind 0, and readParams turns that back into a plain DocumentAttribute. The seven
                // classes each extend DocumentAttribute directly, so the order of these checks
                // does not change the result.
                int kind = attribute instanceof TL_documentAttributeImageSize ? 1
                        : attribute instanceof TL_documentAttributeVideo ? 2
                        : attribute instanceof TL_documentAttributeSticker ? 3
                        : attribute instanceof TL_documentAttributeFilename ? 4
                        : attribute instanceof TL_documentAttributeAudio ? 5
                        : attribute instanceof TL_documentAttributeAnimated ? 6
                        : attribute instanceof TL_documentAttributeCustomEmoji ? 7 : 0;
                stream.writeInt32(kind);
                stream.writeInt32(attribute.w);
                stream.writeInt32(attribute.h);
                stream.writeDouble(attribute.duration);
                stream.writeString(attribute.alt);
                stream.writeString(attribute.file_name);
                // The flags written are rebuilt from the three booleans, not taken from
                // attribute.flags, so any other bit in attribute.flags is lost. For example,
                // supports_streaming alone writes 2.
                stream.writeInt32((attribute.round_message ? 1 : 0) | (attribute.supports_streaming ? 2 : 0) | (attribute.voice ? 4 : 0));
            }
        }
    }

    public static class TL_document extends Document {
    }

    public static class TL_documentEmpty extends Document {
    }

    public static class WebPage extends TLObject {
        public long id;
        public String url;
        public String site_name;
        public String title;
        public String description;
        public Photo photo;
        public Document document;
        /** The page's embedded player (a video's), and its size. */
        public String embed_url;
        public int embed_width;
        public int embed_height;
    }

    public static class TL_webDocument extends TLObject {
        public String url;
        public long access_hash;
        public int size;
        public String mime_type;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    public static class TL_pollAnswer extends PollAnswer {
    }

    public static class PollAnswer extends TLObject {
        public TL_textWithEntities text;
        public byte[] option;
    }

    public static class Poll extends TLObject {
        public long id;
        public int flags;
        public boolean closed;
        public boolean public_voters;
        public boolean multiple_choice;
        public boolean quiz;
        public TL_textWithEntities question;
        public ArrayList<PollAnswer> answers = new ArrayList<>();
    }

    public static class TL_poll extends Poll {
    }

    public static class TL_pollAnswerVoters extends TLObject {
        public int flags;
        public boolean chosen;
        public boolean correct;
        public byte[] option;
        public int voters;
    }

    public static class PollResults extends TLObject {
        public int flags;
        public boolean min;
        public ArrayList<TL_pollAnswerVoters> results = new ArrayList<>();
        public int total_voters;
    }

    public static class TL_pollResults extends PollResults {
    }

    public static class MessageMedia extends TLObject {
        public Photo photo;
        public Document document;
        public WebPage webpage;
        public Poll poll;
        public PollResults results;
        public boolean spoiler;
        public int flags;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
        public boolean video;
        public boolean round;
        public boolean voice;
    }

    public static class TL_messageMediaWebPage extends MessageMedia {
    }

    public static class TL_messageMediaPoll extends MessageMedia {
    }

    public static class TL_messageMediaToDo extends MessageMedia {
    }

    // ---- service actions ----

    public static class MessageAction extends TLObject {
        public String title;
        public long chat_id;
        public long channel_id;
        public ArrayList<Long> users = new ArrayList<>();
        public int flags;
    }

    public static class TL_messageActionEmpty extends MessageAction {
    }

    public static class TL_messageActionChatCreate extends MessageAction {
    }

    public static class TL_messageActionChannelCreate extends MessageAction {
    }

    public static class TL_messageActionChannelMigrateFrom extends MessageAction {
    }

    public static class TL_messageActionChatMigrateTo extends MessageAction {
    }

    public static class TL_messageActionTopicCreate extends MessageAction {
        public int icon_color;
        public long icon_emoji_id;
    }

    public static class TL_messageActionGramTransfer extends MessageAction {
        public long amount;
        public String comment;
        public boolean comment_encrypted;
        public boolean comment_encrypted_preparing;
        public String peer_address;
        public String msg_hash;
        public long date;
    }

    // ---- dialogs ----

    public static class PeerNotifySettings extends TLObject {
        public int flags;
        public boolean silent;
    }

    public static class TL_peerNotifySettings extends PeerNotifySettings {
    }

    public static class Dialog extends TLObject {
        public int flags;
        public boolean pinned;
        public Peer peer;
        public int top_message;
        public int unread_count;
        public PeerNotifySettings notify_settings;
        public int pts;
        public int folder_id;
        public long id;
        public int last_message_date;
    }

    public static class TL_dialog extends Dialog {
    }

    public static class TL_topPeer extends TLObject {
        public Peer peer;
        public double rating;
    }

    // ---- sticker sets ----

    public static class InputStickerSet extends TLObject {
        public long id;
        public long access_hash;
        public String short_name;
    }

    public static class TL_inputStickerSetShortName extends InputStickerSet {
    }

    public static class StickerSet extends TLObject {
        public long id;
        public long access_hash;
        public String title;
        public String short_name;
        public int count;
        public int hash;
        public boolean emojis;
        public boolean official;
        public boolean archived;
    }

    public static class TL_stickerPack extends TLObject {
        public String emoticon;
        public ArrayList<Long> documents = new ArrayList<>();
    }

    public static class messages_StickerSet extends TLObject {
        public StickerSet set;
        public ArrayList<TL_stickerPack> packs = new ArrayList<>();
        public ArrayList<Document> documents = new ArrayList<>();
    }

    public static class TL_messages_stickerSet extends messages_StickerSet {
    }

    /** A sticker or emoji set with its stickers, by its short name or id. */
    public static class TL_messages_getStickerSet extends TLMethod<messages_StickerSet> {
        public InputStickerSet stickerset;
        public int hash;
    }

    /** Custom emoji documents by their ids (a Vector of the Documents found). */
    public static class TL_messages_getCustomEmojiDocuments extends TLMethod<Vector> {
        public ArrayList<Long> document_id = new ArrayList<>();
    }

    // ---- message lists ----

    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public int flags;
        public int pts;
        public int count;
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    public static class TL_messages_messagesSlice extends messages_Messages {
    }

    public static class TL_messages_channelMessages extends messages_Messages {
    }

    public static class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public int count;
    }

    public static class TL_messages_dialogs extends messages_Dialogs {
    }

    public static class TL_messages_dialogsSlice extends messages_Dialogs {
    }

    public static class TL_messages_affectedMessages extends TLObject {
        public int pts;
        public int pts_count;
    }

    public static class MessagesFilter extends TLObject {
        public int flags;
    }

    public static class TL_inputMessagesFilterEmpty extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterPhotos extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterVideo extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterPhotoVideo extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterDocument extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterUrl extends MessagesFilter {
    }

    public static class TL_inputMessagesFilterPinned extends MessagesFilter {
    }

    // ---- updates ----

    public static class Update extends TLObject {
    }

    public static class TL_updateMessageReactions extends Update {
        public Peer peer;
        public int msg_id;
        public int top_msg_id;
        public MessageReactions reactions;
    }

    public static class TL_updateNewMessage extends Update {
        public Message message;
        public int pts;
        public int pts_count;
    }

    public static class Updates extends TLObject {
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public Update update;
        public int date;
        public int flags;
    }

    public static class TL_updates extends Updates {
    }

    // ---- requests ----

    public static class TL_messages_getHistory extends TLMethod<messages_Messages> {
        public InputPeer peer;
        public int offset_id;
        public int offset_date;
        public int add_offset;
        public int limit;
        public int max_id;
        public int min_id;
        public long hash;
    }

    public static class TL_messages_search extends TLMethod<messages_Messages> {
        public int flags;
        public InputPeer peer;
        public String q;
        public InputPeer from_id;
        public int top_msg_id;
        public MessagesFilter filter;
        public int min_date;
        public int max_date;
        public int offset_id;
        public int add_offset;
        public int limit;
        public int max_id;
        public int min_id;
        public long hash;
    }

    public static class TL_messages_getDialogs extends TLMethod<messages_Dialogs> {
        public int flags;
        public int folder_id;
        public int offset_date;
        public int offset_id;
        public int limit;
        public long hash;
    }

    public static class TL_messages_deleteMessages extends TLMethod<TL_messages_affectedMessages> {
        public int flags;
        public boolean revoke;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_channels_deleteMessages extends TLMethod<TL_messages_affectedMessages> {
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_sendReaction extends TLMethod<Updates> {
        public int flags;
        public boolean big;
        public InputPeer peer;
        public int msg_id;
        public ArrayList<Reaction> reaction = new ArrayList<>();
    }

    public static class TL_messages_sendMessage extends TLMethod<Updates> {
        public int flags;
        public boolean silent;
        public InputPeer peer;
        public String message;
        public long random_id;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public int top_msg_id;
        public InputReplyTo reply_to;
    }

    /** A part of a document's bytes, from offset on. */
    public static class TL_upload_getFile extends TLMethod<TL_upload_file> {
        public TL_inputDocumentFileLocation location;
        public long offset;
        public int limit;
    }

    public static class TL_inputDocumentFileLocation extends TLObject {
        public long id;
        public long access_hash;
    }

    public static class TL_upload_file extends TLObject {
        public byte[] bytes;
    }

    /** Copies messages of one peer to another, each marked as forwarded from its sender. */
    public static class TL_messages_forwardMessages extends TLMethod<Updates> {
        public InputPeer from_peer;
        public ArrayList<Integer> id = new ArrayList<>();
        public ArrayList<Long> random_id = new ArrayList<>();
        public InputPeer to_peer;
        public int top_msg_id;
    }

    /** A file's bytes, sent ahead of the message that names it (one part per file here). */
    public static class TL_upload_saveFilePart extends TLMethod<Bool> {
        public long file_id;
        public int file_part;
        public byte[] bytes;
    }

    public static class InputFile extends TLObject {
        public long id;
        public int parts;
        public String name;
    }

    public static class TL_inputFile extends InputFile {
    }

    public static class InputMedia extends TLObject {
        public InputFile file;
        public String mime_type;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
        public ArrayList<VideoSize> video_thumbs = new ArrayList<>();
        public String url;
    }

    public static class TL_inputMediaUploadedDocument extends InputMedia {
    }

    public static class TL_inputMediaDocumentExternal extends InputMedia {
    }

    public static class TL_messages_sendMedia extends TLMethod<Updates> {
        public int flags;
        public boolean silent;
        public InputPeer peer;
        public InputMedia media;
        public String message = "";
        public long random_id;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public int top_msg_id;
    }

    public static class TL_messages_sendVote extends TLMethod<Updates> {
        public InputPeer peer;
        public int msg_id;
        public ArrayList<byte[]> options = new ArrayList<>();
    }

    public static class TL_updateMessagePoll extends Update {
        public int flags;
        public long poll_id;
        public Poll poll;
        public PollResults results;
    }

    public static class TL_users_getUsers extends TLMethod<Vector> {
        public ArrayList<InputUser> id = new ArrayList<>();
    }

    public static class TL_users_getFullUser extends TLMethod<TL_users_userFull> {
        public InputUser id;
    }

    public static class TL_users_userFull extends TLObject {
        public UserFull full_user;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_channels_getFullChannel extends TLMethod<TL_messages_chatFull> {
        public InputChannel channel;
    }

    public static class TL_messages_getFullChat extends TLMethod<TL_messages_chatFull> {
        public long chat_id;
    }

    public static class TL_contacts_toggleTopPeers extends TLMethod<Bool> {
        public boolean enabled;
    }

    public static class TL_contacts_resolveUsername extends TLMethod<TL_contacts_resolvedPeer> {
        public String username;
    }

    public static class TL_messages_getInlineBotResults extends TLMethod<TL_messages_botResults> {
        public InputUser bot;
        public InputPeer peer;
        public String query;
        public String offset;
    }

    public static class TL_messages_botResults extends TLObject {
        public long query_id;
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_contacts_resolvedPeer extends TLObject {
        public Peer peer;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_channels_createChannel extends TLMethod<Updates> {
        public int flags;
        public boolean broadcast;
        public boolean megagroup;
        public boolean forum;
        public String title;
        public String about;
    }

    public static class TL_channels_toggleForum extends TLMethod<Updates> {
        public InputChannel channel;
        public boolean enabled;
        public boolean tabs;
    }

    /** An invite link's preview by its hash. */
    public static class TL_messages_checkChatInvite extends TLMethod<ChatInvite> {
        public String hash;
    }

    /** Joins the chat of an invite link. */
    public static class TL_messages_importChatInvite extends TLMethod<Updates> {
        public String hash;
    }

    public static class TL_channels_joinChannel extends TLMethod<Updates> {
        public InputChannel channel;
    }

    public static class TL_channels_leaveChannel extends TLMethod<Updates> {
        public InputChannel channel;
    }

    public static class TL_channels_exportMessageLink extends TLMethod<TL_exportedMessageLink> {
        public InputChannel channel;
        public int id;
    }

    public static class TL_exportedMessageLink extends TLObject {
        public String link;
    }

    public static class TL_channels_getForumTopics extends TLMethod<TL_messages_forumTopics> {
        public int flags;
        public InputChannel channel;
        public String q;
        public int offset_date;
        public int offset_id;
        public int limit;
    }

    public static class TL_channels_createForumTopic extends TLMethod<Updates> {
        public int flags;
        public InputChannel channel;
        public String title;
        public int icon_color;
        public long icon_emoji_id;
        public long random_id;
    }

    public static class TL_messages_forumTopics extends TLObject {
        public int flags;
        public int count;
        public ArrayList<TL_forumTopic> topics = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public int pts;
    }

    public static class TL_updateChannel extends Update {
        public long channel_id;
    }

    public static class TL_messages_deleteHistory extends TLMethod<TL_messages_affectedHistory> {
        public int flags;
        public boolean just_clear;
        public boolean revoke;
        public InputPeer peer;
        public int max_id;
        public int min_date;
        public int max_date;
    }

    public static class TL_messages_affectedHistory extends TLObject {
        public int pts;
        public int pts_count;
        public int offset;
    }

    public static class TL_contacts_block extends TLMethod<Bool> {
        public int flags;
        public InputPeer id;
    }

    public static class TL_contacts_unblock extends TLMethod<Bool> {
        public int flags;
        public InputPeer id;
    }

    public static class TL_contacts_addContact extends TLMethod<Updates> {
        public int flags;
        public boolean add_phone_privacy_exception;
        public InputUser id;
        public String first_name;
        public String last_name;
        public String phone;
    }

    public static class TL_contacts_deleteContacts extends TLMethod<Updates> {
        public ArrayList<InputUser> id = new ArrayList<>();
    }

    /** Removes a member from a basic group. */
    public static class TL_messages_deleteChatUser extends TLMethod<Updates> {
        public int flags;
        public boolean revoke_history;
        public long chat_id;
        public InputUser user_id;
    }

    /** Takes rights from a channel's member (all of them, view_messages: a removal). */
    public static class TL_channels_editBanned extends TLMethod<Updates> {
        public InputChannel channel;
        public InputPeer participant;
        public TL_chatBannedRights banned_rights;
    }

    public static class TL_inputFolderPeer extends TLObject {
        public InputPeer peer;
        public int folder_id;
    }

    public static class TL_folderPeer extends TLObject {
        public Peer peer;
        public int folder_id;
    }

    public static class TL_folders_editPeerFolders extends TLMethod<Updates> {
        public ArrayList<TL_inputFolderPeer> folder_peers = new ArrayList<>();
    }

    public static class TL_updateFolderPeers extends Update {
        public ArrayList<TL_folderPeer> folder_peers = new ArrayList<>();
        public int pts;
        public int pts_count;
    }

    // ---- 2FA ----

    public static class InputCheckPasswordSRP extends TLObject {
        public long srp_id;
        public byte[] A;
        public byte[] M1;
    }

    public static class TL_inputCheckPasswordEmpty extends InputCheckPasswordSRP {
    }

    public static class TL_inputCheckPasswordSRP extends InputCheckPasswordSRP {
    }

    // ---- premium and ads ----

    public static class TL_premiumSubscriptionOption extends TLObject {
        public int flags;
        public boolean current;
        public String transaction;
        public int months;
        public String currency;
        public long amount;
        public String store_product;
    }

    public static class TL_premiumGiftCodeOption extends TLObject {
        public int flags;
        public int users;
        public int months;
        public String store_product;
        public String currency;
        public long amount;
    }

    public static class TL_premiumGiftOption extends TLObject {
        public int flags;
        public int months;
        public String currency;
        public long amount;
        public String store_product;
    }

    /** The server's app config, which MessagesController keeps (AppGlobalConfig): its JSON object. */
    public static class TL_help_getAppConfig extends TLObject {
        public int hash;
    }

    public static class TL_help_appConfig extends TLObject {
        public int hash;
        public TL_dataJSON config;
    }

    public static class TL_help_premiumPromo extends TLObject {
        public String status_text;
        public ArrayList<Document> videos = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_sponsoredMessage extends TLObject {
        public int flags;
        public boolean recommended;
        public byte[] random_id;
        public String url;
        public String title;
        public String message;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public Photo photo;
        public MessageMedia media;
    }

    public static class TL_sponsoredPeer extends TLObject {
        public int flags;
        public byte[] random_id;
        public Peer peer;
    }

    // ---- fork types: cached GIF/clip pages of the Klipy search ----

    public static class TL_klipyMeme extends TLObject {
        public String id;
        public Object meme;
        public TL_webDocument content;
        public TL_webDocument thumb;
    }

    public static class TL_klipyMemesPage extends TLObject {
        public ArrayList<TL_klipyMeme> results = new ArrayList<>();
        public String next_offset;
    }

    public static class TL_klipyAd extends TLObject {
        public Object ad;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }
}
