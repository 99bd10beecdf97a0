// Stand-in for the messenger's server: ConnectionsManager hands it each request, and it computes
// the answer from a small data file of users, chats and messages (messenger-data.json beside this
// class, read from the classpath, from the path in the system property "messenger.server.data", or
// from stubs/ under the working folder). Requests that change data (delete, reactions, send) change
// the copy held in memory. Errors come back as TL_error with the code and text the request earns
// (see README).
package org.telegram.tgnet.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_bots;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Wallet.GramWallet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MessengerServer {

    public static final String DATA_PROPERTY = "messenger.server.data";
    private static final String DATA_NAME = "messenger-data.json";

    public static class RpcException extends Exception {
        public final int code;
        public final String text;

        public RpcException(int code, String text) {
            super(code + " " + text);
            this.code = code;
            this.text = text;
        }

        public TLRPC.TL_error toError() {
            TLRPC.TL_error error = new TLRPC.TL_error();
            error.code = code;
            error.text = text;
            return error;
        }
    }

    private static MessengerServer instance;

    private final long selfId;
    private final Map<Long, TLRPC.User> users = new LinkedHashMap<>();
    private final Map<Long, TLRPC.Chat> chats = new LinkedHashMap<>();
    /** Invite link hashes to the chats they join. */
    private final Map<String, Long> invites = new HashMap<>();
    /** Sticker and emoji sets by their short name, in lower case. */
    private final Map<String, TLRPC.TL_messages_stickerSet> stickerSets = new HashMap<>();
    private final Map<Long, TLRPC.ChatFull> chatFulls = new HashMap<>();
    private final Map<Long, String> userAbout = new HashMap<>();
    private final Map<Long, JSONObject> userData = new HashMap<>();
    // dialog id -> message id -> message
    private final Map<Long, TreeMap<Integer, TLRPC.Message>> history = new LinkedHashMap<>();
    private final JSONObject data;
    /** The password state's id and nonce, which a password check must be made with. */
    private final long srpId = new java.security.SecureRandom().nextLong();
    private final byte[] srpB = new java.security.SecureRandom().generateSeed(32);
    private long starsBalance;
    private boolean topPeersEnabled = true;
    private final java.util.Set<Long> blocked = new java.util.HashSet<>();
    // dialog id -> folder id; dialogs not named here are in folder 0
    private final Map<Long, Integer> folders = new HashMap<>();
    private final Map<Long, byte[]> files = new HashMap<>();
    private int pts = 1;
    private int lastMessageId;
    /** Uploaded files by their id, part by part, until a message takes them. */
    private final Map<Long, java.io.ByteArrayOutputStream> uploads = new HashMap<>();

    public static synchronized MessengerServer getInstance() {
        if (instance == null) {
            instance = new MessengerServer(readData());
        }
        return instance;
    }

    // Drops the data changed so far: the next getInstance() reads the data file again.
    public static synchronized void reset() {
        instance = null;
    }

    private static JSONObject readData() {
        try {
            InputStream in = null;
            String path = System.getProperty(DATA_PROPERTY);
            if (path != null) {
                in = new FileInputStream(path);
            }
            if (in == null) {
                in = MessengerServer.class.getResourceAsStream(DATA_NAME);
            }
            if (in == null) {
                File file = new File("stubs/org/telegram/tgnet/server/" + DATA_NAME);
                if (file.exists()) {
                    in = new FileInputStream(file);
                }
            }
            if (in == null) {
                throw new IllegalStateException("messenger server data " + DATA_NAME + " not found");
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("messenger server data: " + e.getMessage(), e);
        }
    }

    public MessengerServer(JSONObject data) {
        this.data = data;
        selfId = data.optLong("self");
        starsBalance = data.optLong("stars");
        JSONArray list = data.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            TLRPC.User user = readUser(list.optJSONObject(i));
            users.put(user.id, user);
        }
        list = data.optJSONArray("chats");
        for (int i = 0; list != null && i < list.length(); i++) {
            readChat(list.optJSONObject(i));
        }
        list = data.optJSONArray("sticker_sets");
        for (int i = 0; list != null && i < list.length(); i++) {
            readStickerSet(list.optJSONObject(i), i);
        }
        list = data.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            TLRPC.Message message = readMessage(list.optJSONObject(i));
            history.computeIfAbsent(message.dialog_id, k -> new TreeMap<>()).put(message.id, message);
            if (message.dialog_id > 0 || !isChannel(-message.dialog_id)) {
                lastMessageId = Math.max(lastMessageId, message.id);
            }
        }
    }

    // ---- data file ----

    private TLRPC.User readUser(JSONObject o) {
        TLRPC.User user = new TLRPC.TL_user();
        user.id = o.optLong("id");
        user.access_hash = user.id * 31;
        user.first_name = o.optString("first_name", "");
        user.last_name = o.optString("last_name", "");
        user.username = o.optString("username", null);
        user.phone = o.optString("phone", null);
        user.bot = o.optBoolean("bot");
        user.bot_has_main_app = o.optBoolean("bot_has_main_app");
        user.contact = o.optBoolean("contact");
        user.premium = o.optBoolean("premium");
        user.verified = o.optBoolean("verified");
        JSONObject photo = o.optJSONObject("photo");
        if (photo != null) {
            user.photo = new TLRPC.UserProfilePhoto();
            user.photo.has_video = photo.optBoolean("has_video");
        }
        user.self = user.id == selfId;
        user.status = new TLRPC.TL_userStatusRecently();
        if (o.has("emoji_status")) {
            TLRPC.TL_emojiStatus emojiStatus = new TLRPC.TL_emojiStatus();
            emojiStatus.document_id = Long.parseLong(o.optString("emoji_status"));
            user.emoji_status = emojiStatus;
        }
        if (o.has("wallet")) {
            // a user's own wallet (address and balance), which their card shows and a transfer to it raises
            user.wallet_card = walletCard(o.optJSONObject("wallet"));
        }
        userAbout.put(user.id, o.optString("about", ""));
        userData.put(user.id, o);
        return user;
    }

    // A set's stickers are documents of its emoji, one pack per emoji.
    private void readStickerSet(JSONObject o, int index) {
        TLRPC.TL_messages_stickerSet result = new TLRPC.TL_messages_stickerSet();
        result.set = new TLRPC.StickerSet();
        result.set.id = 8_000_000L + index;
        result.set.access_hash = result.set.id * 37;
        result.set.short_name = o.optString("short_name");
        result.set.title = o.optString("title", result.set.short_name);
        result.set.emojis = o.optBoolean("emojis");
        JSONArray emoji = o.optJSONArray("stickers");
        for (int i = 0; emoji != null && i < emoji.length(); i++) {
            TLRPC.Document document = new TLRPC.TL_document();
            JSONArray ids = o.optJSONArray("document_ids");
            document.id = ids != null ? Long.parseLong(ids.optString(i)) : result.set.id * 100 + i;
            document.mime_type = o.optBoolean("animated") ? "application/x-tgsticker" : "image/webp";
            TLRPC.DocumentAttribute attribute = result.set.emojis ? new TLRPC.TL_documentAttributeCustomEmoji() : new TLRPC.TL_documentAttributeSticker();
            attribute.alt = emoji.optString(i);
            document.attributes.add(attribute);
            result.documents.add(document);
            TLRPC.TL_stickerPack pack = new TLRPC.TL_stickerPack();
            pack.emoticon = attribute.alt;
            pack.documents.add(document.id);
            result.packs.add(pack);
        }
        result.set.count = result.documents.size();
        stickerSets.put(result.set.short_name.toLowerCase(), result);
    }

    private void readChat(JSONObject o) {
        String type = o.optString("type", "chat");
        TLRPC.Chat chat = "chat".equals(type) ? new TLRPC.TL_chat() : new TLRPC.TL_channel();
        chat.id = o.optLong("id");
        chat.access_hash = chat.id * 37;
        chat.title = o.optString("title", "");
        chat.username = o.optString("username", null);
        chat.participants_count = o.optInt("participants_count");
        chat.creator = o.optBoolean("creator");
        chat.left = o.optBoolean("left");
        if (o.has("invite_hash")) {
            invites.put(o.optString("invite_hash"), chat.id);
        }
        chat.broadcast = "channel".equals(type);
        chat.megagroup = "megagroup".equals(type) || "forum".equals(type);
        chat.forum = "forum".equals(type);
        long migratedTo = o.optLong("migrated_to");
        if (migratedTo != 0) {
            chat.deactivated = true;
            chat.migrated_to = new TLRPC.TL_inputChannel();
            chat.migrated_to.channel_id = migratedTo;
            chat.migrated_to.access_hash = migratedTo * 37;
        }
        chats.put(chat.id, chat);
        TLRPC.ChatFull full = chat instanceof TLRPC.TL_channel ? new TLRPC.TL_channelFull() : new TLRPC.TL_chatFull();
        full.id = chat.id;
        full.about = o.optString("about", "");
        full.participants_count = chat.participants_count;
        full.migrated_from_chat_id = o.optLong("migrated_from");
        JSONArray members = o.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (full.participants == null) {
                full.participants = new TLRPC.TL_chatParticipants();
                full.participants.chat_id = chat.id;
            }
            TLRPC.ChatParticipant member = new TLRPC.TL_chatParticipant();
            member.user_id = members.optLong(i);
            full.participants.participants.add(member);
        }
        chatFulls.put(chat.id, full);
    }

    private TLRPC.Message readMessage(JSONObject o) {
        long dialogId = o.optLong("peer");
        TLRPC.Message message = o.has("action") ? new TLRPC.TL_messageService() : new TLRPC.TL_message();
        message.id = o.optInt("id");
        message.dialog_id = dialogId;
        message.peer_id = peerOf(dialogId);
        message.date = o.optInt("date");
        message.grouped_id = o.optLong("grouped_id");
        message.views = o.optInt("views");
        long from = o.optLong("from");
        if (from != 0) {
            message.from_id = new TLRPC.TL_peerUser();
            message.from_id.user_id = from;
            message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        } else {
            message.post = true;
        }
        message.out = from == selfId && from != 0;
        message.unread = o.optBoolean("unread");
        if (o.has("action")) {
            message.message = "";
            message.action = readAction(o);
        } else {
            message.message = o.optString("text", "");
            message.media = readMedia(o, message.id);
        }
        message.edit_date = o.optInt("edit_date");
        JSONArray entities = o.optJSONArray("entities");
        for (int i = 0; entities != null && i < entities.length(); i++) {
            TLRPC.MessageEntity entity = readEntity(entities.optJSONObject(i));
            if (entity != null) {
                message.entities.add(entity);
            }
        }
        int replyTo = o.optInt("reply_to");
        int top = o.optInt("top");
        if (replyTo != 0 || top != 0) {
            message.reply_to = new TLRPC.TL_messageReplyHeader();
            message.reply_to.reply_to_msg_id = replyTo != 0 ? replyTo : top;
            message.reply_to.reply_to_top_id = replyTo != 0 && top != 0 ? top : 0;
            message.reply_to.forum_topic = top != 0;
            message.flags |= TLRPC.MESSAGE_FLAG_REPLY;
        }
        if (o.has("fwd_from_name")) {
            message.fwd_from = new TLRPC.TL_messageFwdHeader();
            message.fwd_from.from_name = o.optString("fwd_from_name");
            message.fwd_from.date = message.date;
            message.flags |= TLRPC.MESSAGE_FLAG_FWD;
        }
        JSONArray reactions = o.optJSONArray("reactions");
        if (reactions != null) {
            message.reactions = new TLRPC.TL_messageReactions();
            for (int i = 0; i < reactions.length(); i++) {
                JSONObject r = reactions.optJSONObject(i);
                TLRPC.ReactionCount count = new TLRPC.TL_reactionCount();
                TLRPC.TL_reactionEmoji emoji = new TLRPC.TL_reactionEmoji();
                emoji.emoticon = r.optString("emoji");
                count.reaction = emoji;
                count.count = r.optInt("count", 1);
                count.chosen = r.optBoolean("chosen");
                message.reactions.results.add(count);
            }
        }
        return message;
    }

    private static TLRPC.MessageEntity readEntity(JSONObject o) {
        TLRPC.MessageEntity entity;
        switch (o.optString("type")) {
            case "bold": entity = new TLRPC.TL_messageEntityBold(); break;
            case "italic": entity = new TLRPC.TL_messageEntityItalic(); break;
            case "underline": entity = new TLRPC.TL_messageEntityUnderline(); break;
            case "strike": entity = new TLRPC.TL_messageEntityStrike(); break;
            case "code": entity = new TLRPC.TL_messageEntityCode(); break;
            case "pre": entity = new TLRPC.TL_messageEntityPre(); break;
            case "url": entity = new TLRPC.TL_messageEntityUrl(); break;
            case "text_url": entity = new TLRPC.TL_messageEntityTextUrl(); break;
            case "mention": entity = new TLRPC.TL_messageEntityMention(); break;
            case "mention_name": entity = new TLRPC.TL_messageEntityMentionName(); break;
            case "hashtag": entity = new TLRPC.TL_messageEntityHashtag(); break;
            case "spoiler": entity = new TLRPC.TL_messageEntitySpoiler(); break;
            case "blockquote": entity = new TLRPC.TL_messageEntityBlockquote(); break;
            case "custom_emoji": entity = new TLRPC.TL_messageEntityCustomEmoji(); break;
            default: return null;
        }
        entity.offset = o.optInt("offset");
        entity.length = o.optInt("length");
        entity.url = o.optString("url", null);
        entity.language = o.optString("language", null);
        entity.user_id = o.optLong("user_id");
        entity.document_id = o.optLong("document_id");
        return entity;
    }

    private TLRPC.MessageAction readAction(JSONObject o) {
        String kind = o.optString("action");
        TLRPC.MessageAction action;
        switch (kind) {
            case "chat_create":
                action = new TLRPC.TL_messageActionChatCreate();
                break;
            case "migrate_to":
                action = new TLRPC.TL_messageActionChatMigrateTo();
                action.channel_id = chats.containsKey(-o.optLong("peer")) && chats.get(-o.optLong("peer")).migrated_to != null
                        ? chats.get(-o.optLong("peer")).migrated_to.channel_id : 0;
                break;
            case "migrate_from":
                action = new TLRPC.TL_messageActionChannelMigrateFrom();
                TLRPC.ChatFull full = chatFulls.get(-o.optLong("peer"));
                action.chat_id = full != null ? full.migrated_from_chat_id : 0;
                break;
            case "gram_transfer":
                TLRPC.TL_messageActionGramTransfer transfer = new TLRPC.TL_messageActionGramTransfer();
                transfer.amount = o.optLong("amount");
                transfer.comment = o.optString("comment", null);
                transfer.peer_address = o.optString("peer_address");
                transfer.msg_hash = o.optString("msg_hash");
                transfer.date = o.optLong("date");
                action = transfer;
                break;
            case "topic_create":
                TLRPC.TL_messageActionTopicCreate topic = new TLRPC.TL_messageActionTopicCreate();
                topic.icon_color = o.optInt("icon_color");
                action = topic;
                break;
            default:
                action = new TLRPC.TL_messageActionEmpty();
        }
        action.title = o.optString("text", "");
        return action;
    }

    private TLRPC.MessageMedia readMedia(JSONObject o, int id) {
        String kind = o.optString("media", "");
        switch (kind) {
            case "photo": {
                TLRPC.TL_messageMediaPhoto media = new TLRPC.TL_messageMediaPhoto();
                media.photo = new TLRPC.TL_photo();
                media.photo.id = 5_000_000L + id;
                media.photo.date = o.optInt("date");
                TLRPC.PhotoSize size = new TLRPC.TL_photoSize();
                size.type = "x";
                size.w = 800;
                size.h = 600;
                size.size = 64_000;
                media.photo.sizes.add(size);
                media.flags |= 1;
                return media;
            }
            case "voice": {
                // the audio is a small WAV file beside the data file, which the server holds as the document's bytes
                TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
                media.document = new TLRPC.TL_document();
                media.document.id = 6_000_000L + id;
                media.document.date = o.optInt("date");
                media.document.mime_type = "audio/ogg";
                TLRPC.DocumentAttribute audio = new TLRPC.TL_documentAttributeAudio();
                audio.voice = true;
                audio.duration = o.optDouble("duration", 0);
                media.document.attributes.add(audio);
                try (InputStream in = MessengerServer.class.getResourceAsStream(o.optString("file"))) {
                    files.put(media.document.id, in.readAllBytes());
                } catch (Exception e) {
                    throw new IllegalStateException("voice file " + o.optString("file"), e);
                }
                media.document.size = files.get(media.document.id).length;
                media.voice = true;
                media.flags |= 1;
                return media;
            }
            case "sticker":
            case "document": {
                TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
                TLRPC.Document document = new TLRPC.TL_document();
                document.id = 6_000_000L + id;
                document.date = o.optInt("date");
                if ("sticker".equals(kind)) {
                    document.mime_type = "image/webp";
                    TLRPC.DocumentAttribute sticker = new TLRPC.TL_documentAttributeSticker();
                    sticker.alt = o.optString("alt", "");
                    document.attributes.add(sticker);
                    TLRPC.DocumentAttribute size = new TLRPC.TL_documentAttributeImageSize();
                    size.w = 512;
                    size.h = 512;
                    document.attributes.add(size);
                } else {
                    document.mime_type = o.optString("mime_type", "application/octet-stream");
                    TLRPC.DocumentAttribute name = new TLRPC.TL_documentAttributeFilename();
                    name.file_name = o.optString("file_name", "file");
                    document.attributes.add(name);
                    document.file_name = name.file_name;
                    document.file_name_fixed = name.file_name;
                    if (document.mime_type.startsWith("audio/")) {
                        TLRPC.DocumentAttribute audio = new TLRPC.TL_documentAttributeAudio();
                        audio.title = o.optString("title", name.file_name);
                        audio.duration = o.optDouble("duration", 0);
                        document.attributes.add(audio);
                    } else if (document.mime_type.startsWith("video/")) {
                        TLRPC.DocumentAttribute video = new TLRPC.TL_documentAttributeVideo();
                        video.duration = o.optDouble("duration", 0);
                        video.w = 1280;
                        video.h = 720;
                        document.attributes.add(video);
                    }
                }
                document.size = o.optLong("size", 24_000);
                media.document = document;
                media.flags |= 1;
                return media;
            }
            case "poll": {
                TLRPC.TL_messageMediaPoll media = new TLRPC.TL_messageMediaPoll();
                TLRPC.TL_poll poll = new TLRPC.TL_poll();
                poll.id = 7_000_000L + id;
                poll.question = textOf(o.optString("question"));
                JSONArray answers = o.optJSONArray("answers");
                JSONArray voters = o.optJSONArray("voters");
                TLRPC.PollResults results = new TLRPC.TL_pollResults();
                int chosen = o.optInt("chosen", -1);
                for (int i = 0; answers != null && i < answers.length(); i++) {
                    TLRPC.PollAnswer answer = new TLRPC.TL_pollAnswer();
                    answer.text = textOf(answers.optString(i));
                    answer.option = new byte[]{(byte) ('0' + i)};
                    poll.answers.add(answer);
                    TLRPC.TL_pollAnswerVoters v = new TLRPC.TL_pollAnswerVoters();
                    v.option = answer.option;
                    v.voters = voters != null ? voters.optInt(i) : 0;
                    v.chosen = i == chosen;
                    results.results.add(v);
                    results.total_voters += v.voters;
                }
                media.poll = poll;
                media.results = results;
                return media;
            }
            default:
                return null;
        }
    }

    private static TLRPC.TL_textWithEntities textOf(String text) {
        TLRPC.TL_textWithEntities t = new TLRPC.TL_textWithEntities();
        t.text = text;
        return t;
    }

    // ---- lookups for the core's other stand-ins (copies, like the answers) ----

    public synchronized TLRPC.User getSelfUser() {
        return copy(users.get(selfId));
    }

    // ---- requests ----

    // Like a real server, it reads a copy of the request and answers with a copy of its data, so
    // that what the client keeps or changes is its own.
    public synchronized TLObject handle(int account, TLObject request) throws RpcException {
        return copy(answer(copy(request)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (value instanceof byte[]) {
            return (T) ((byte[]) value).clone();
        }
        if (value instanceof ArrayList) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (ArrayList<Object>) value) {
                list.add(copy(item));
            }
            return (T) list;
        }
        if (!(value instanceof TLObject)) {
            return value;
        }
        try {
            Object result = value.getClass().getDeclaredConstructor().newInstance();
            for (java.lang.reflect.Field field : value.getClass().getFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.set(result, copy(field.get(value)));
                }
            }
            return (T) result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private TLObject answer(TLObject request) throws RpcException {
        if (request instanceof TLRPC.TL_messages_getHistory) {
            return getHistory((TLRPC.TL_messages_getHistory) request);
        } else if (request instanceof TLRPC.TL_messages_search) {
            return search((TLRPC.TL_messages_search) request);
        } else if (request instanceof TLRPC.TL_messages_getDialogs) {
            return getDialogs((TLRPC.TL_messages_getDialogs) request);
        } else if (request instanceof TLRPC.TL_messages_deleteMessages) {
            TLRPC.TL_messages_deleteMessages req = (TLRPC.TL_messages_deleteMessages) request;
            return deleteMessages(0, req.id);
        } else if (request instanceof TLRPC.TL_channels_deleteMessages) {
            TLRPC.TL_channels_deleteMessages req = (TLRPC.TL_channels_deleteMessages) request;
            return deleteMessages(channelOf(req.channel).id, req.id);
        } else if (request instanceof TLRPC.TL_messages_sendReaction) {
            return sendReaction((TLRPC.TL_messages_sendReaction) request);
        } else if (request instanceof TLRPC.TL_messages_sendVote) {
            return sendVote((TLRPC.TL_messages_sendVote) request);
        } else if (request instanceof TLRPC.TL_messages_sendMessage) {
            return sendMessage((TLRPC.TL_messages_sendMessage) request);
        } else if (request instanceof TLRPC.TL_upload_getFile) {
            TLRPC.TL_upload_getFile req = (TLRPC.TL_upload_getFile) request;
            byte[] bytes = files.get(req.location.id);
            if (bytes == null) {
                throw new RpcException(400, "FILE_ID_INVALID");
            }
            TLRPC.TL_upload_file file = new TLRPC.TL_upload_file();
            // Any offset and limit are served here, cut down to the bytes the file has, unlike the
            // Telegram server, which requires aligned offsets and limits for upload.getFile.
            file.bytes = java.util.Arrays.copyOfRange(bytes, (int) Math.min(req.offset, bytes.length), (int) Math.min(req.offset + req.limit, bytes.length));
            return file;
        } else if (request instanceof TLRPC.TL_messages_forwardMessages) {
            return forwardMessages((TLRPC.TL_messages_forwardMessages) request);
        } else if (request instanceof TLRPC.TL_upload_saveFilePart) {
            TLRPC.TL_upload_saveFilePart req = (TLRPC.TL_upload_saveFilePart) request;
            uploads.computeIfAbsent(req.file_id, k -> new java.io.ByteArrayOutputStream()).write(req.bytes, 0, req.bytes.length);
            return new TLRPC.TL_boolTrue();
        } else if (request instanceof TLRPC.TL_messages_sendMedia) {
            return sendMedia((TLRPC.TL_messages_sendMedia) request);
        } else if (request instanceof TLRPC.TL_channels_getFullChannel) {
            return chatFull(channelOf(((TLRPC.TL_channels_getFullChannel) request).channel));
        } else if (request instanceof TLRPC.TL_messages_getFullChat) {
            TLRPC.Chat chat = chats.get(((TLRPC.TL_messages_getFullChat) request).chat_id);
            if (chat == null || chat instanceof TLRPC.TL_channel) {
                throw new RpcException(400, "CHAT_ID_INVALID");
            }
            return chatFull(chat);
        } else if (request instanceof TLRPC.TL_users_getUsers) {
            TLRPC.Vector vector = new TLRPC.Vector();
            for (TLRPC.InputUser inputUser : ((TLRPC.TL_users_getUsers) request).id) {
                TLRPC.User user = users.get(inputUser instanceof TLRPC.TL_inputUserSelf ? selfId : inputUser.user_id);
                if (user != null) {
                    vector.objects.add(user);
                }
            }
            return vector;
        } else if (request instanceof TLRPC.TL_users_getFullUser) {
            return getFullUser(userOf(((TLRPC.TL_users_getFullUser) request).id));
        } else if (request instanceof TLRPC.TL_contacts_resolveUsername) {
            return resolveUsername(((TLRPC.TL_contacts_resolveUsername) request).username);
        } else if (request instanceof TLRPC.TL_contacts_toggleTopPeers) {
            topPeersEnabled = ((TLRPC.TL_contacts_toggleTopPeers) request).enabled;
            return new TLRPC.TL_boolTrue();
        } else if (request instanceof TLRPC.TL_messages_deleteHistory) {
            return deleteHistory((TLRPC.TL_messages_deleteHistory) request);
        } else if (request instanceof TLRPC.TL_folders_editPeerFolders) {
            TLRPC.TL_updateFolderPeers update = new TLRPC.TL_updateFolderPeers();
            for (TLRPC.TL_inputFolderPeer folderPeer : ((TLRPC.TL_folders_editPeerFolders) request).folder_peers) {
                if (folderPeer.folder_id != 0 && folderPeer.folder_id != 1) {
                    throw new RpcException(400, "FOLDER_ID_INVALID");
                }
                long dialogId = resolveDialog(folderPeer.peer);
                folders.put(dialogId, folderPeer.folder_id);
                TLRPC.TL_folderPeer changed = new TLRPC.TL_folderPeer();
                changed.peer = peerOf(dialogId);
                changed.folder_id = folderPeer.folder_id;
                update.folder_peers.add(changed);
            }
            update.pts = ++pts;
            update.pts_count = 1;
            TLRPC.TL_updates updates = new TLRPC.TL_updates();
            updates.updates.add(update);
            updates.date = now();
            return updates;
        } else if (request instanceof TLRPC.TL_contacts_block) {
            long peerId = resolveDialog(((TLRPC.TL_contacts_block) request).id);
            if (!blocked.add(peerId)) {
                throw new RpcException(400, "CONTACT_ID_INVALID");
            }
            return new TLRPC.TL_boolTrue();
        } else if (request instanceof TLRPC.TL_messages_getInlineBotResults) {
            // An inline query reaches a bot: the bot has no results to show, the answer only says it was asked.
            TLRPC.TL_messages_getInlineBotResults req = (TLRPC.TL_messages_getInlineBotResults) request;
            TLRPC.User bot = req.bot == null ? null : users.get(req.bot.user_id);
            if (bot == null || !bot.bot) {
                throw new RpcException(400, "BOT_INVALID");
            }
            TLRPC.TL_messages_botResults results = new TLRPC.TL_messages_botResults();
            results.query_id = System.nanoTime();
            return results;
        } else if (request instanceof TLRPC.TL_contacts_unblock) {
            long peerId = resolveDialog(((TLRPC.TL_contacts_unblock) request).id);
            if (!blocked.remove(peerId)) {
                throw new RpcException(400, "CONTACT_ID_INVALID");
            }
            return new TLRPC.TL_boolTrue();
        } else if (request instanceof TLRPC.TL_contacts_addContact) {
            return setContacts(java.util.Collections.singletonList(((TLRPC.TL_contacts_addContact) request).id), true);
        } else if (request instanceof TLRPC.TL_contacts_deleteContacts) {
            return setContacts(((TLRPC.TL_contacts_deleteContacts) request).id, false);
        } else if (request instanceof TLRPC.TL_messages_deleteChatUser) {
            TLRPC.TL_messages_deleteChatUser req = (TLRPC.TL_messages_deleteChatUser) request;
            TLRPC.Chat chat = chats.get(req.chat_id);
            if (chat == null || chat instanceof TLRPC.TL_channel) {
                throw new RpcException(400, "CHAT_ID_INVALID");
            }
            return removeMember(chat, userOf(req.user_id).id);
        } else if (request instanceof TLRPC.TL_channels_editBanned) {
            // Only a removal (no viewing) is held here; no other restriction is.
            TLRPC.TL_channels_editBanned req = (TLRPC.TL_channels_editBanned) request;
            if (req.banned_rights == null || !req.banned_rights.view_messages) {
                throw new RpcException(400, "RIGHTS_NOT_MODIFIED");
            }
            return removeMember(channelOf(req.channel), resolveDialog(req.participant));
        } else if (request instanceof TLRPC.TL_channels_createChannel) {
            return createChannel((TLRPC.TL_channels_createChannel) request);
        } else if (request instanceof TLRPC.TL_channels_toggleForum) {
            TLRPC.TL_channels_toggleForum req = (TLRPC.TL_channels_toggleForum) request;
            TLRPC.Chat chat = channelOf(req.channel);
            if (!chat.creator) {
                throw new RpcException(403, "CHAT_ADMIN_REQUIRED");
            }
            if (!chat.megagroup) {
                throw new RpcException(400, "CHANNEL_INVALID");
            }
            if (chat.forum == req.enabled) {
                throw new RpcException(400, "CHAT_NOT_MODIFIED");
            }
            chat.forum = req.enabled;
            addGeneralTopic(chat);
            return channelUpdates(chat);
        } else if (request instanceof TLRPC.TL_messages_getStickerSet) {
            TLRPC.InputStickerSet input = ((TLRPC.TL_messages_getStickerSet) request).stickerset;
            for (TLRPC.TL_messages_stickerSet set : stickerSets.values()) {
                if (input != null && (input.short_name != null ? input.short_name.equalsIgnoreCase(set.set.short_name) : input.id == set.set.id)) {
                    return set;
                }
            }
            throw new RpcException(400, "STICKERSET_INVALID");
        } else if (request instanceof TLRPC.TL_messages_getCustomEmojiDocuments) {
            TLRPC.Vector vector = new TLRPC.Vector();
            for (TLRPC.TL_messages_stickerSet set : stickerSets.values()) {
                for (TLRPC.Document document : set.documents) {
                    if (set.set.emojis && ((TLRPC.TL_messages_getCustomEmojiDocuments) request).document_id.contains(document.id)) {
                        vector.objects.add(document);
                    }
                }
            }
            return vector;
        } else if (request instanceof TLRPC.TL_messages_checkChatInvite) {
            TLRPC.ChatInvite invite = new TLRPC.ChatInvite();
            // The answer here is always the same invite object carrying the chat, whether or not
            // the account is already in it, unlike the Telegram server, which answers
            // chatInviteAlready for a chat the account is already in.
            invite.chat = invitedChat(((TLRPC.TL_messages_checkChatInvite) request).hash);
            invite.title = invite.chat.title;
            return invite;
        } else if (request instanceof TLRPC.TL_messages_importChatInvite) {
            TLRPC.Chat chat = invitedChat(((TLRPC.TL_messages_importChatInvite) request).hash);
            if (!chat.left) {
                throw new RpcException(400, "USER_ALREADY_PARTICIPANT");
            }
            chat.left = false;
            chat.participants_count++;
            return channelUpdates(chat);
        } else if (request instanceof TLRPC.TL_channels_joinChannel) {
            TLRPC.Chat chat = channelOf(((TLRPC.TL_channels_joinChannel) request).channel);
            if (!chat.left) {
                throw new RpcException(400, "USER_ALREADY_PARTICIPANT");
            }
            chat.left = false;
            chat.participants_count++;
            return channelUpdates(chat);
        } else if (request instanceof TLRPC.TL_channels_leaveChannel) {
            TLRPC.Chat chat = channelOf(((TLRPC.TL_channels_leaveChannel) request).channel);
            if (chat.left) {
                throw new RpcException(400, "USER_NOT_PARTICIPANT");
            }
            chat.left = true;
            chat.participants_count = Math.max(0, chat.participants_count - 1);
            return channelUpdates(chat);
        } else if (request instanceof TLRPC.TL_channels_exportMessageLink) {
            // The public link by the username, else the private one by the channel's id.
            TLRPC.TL_channels_exportMessageLink req = (TLRPC.TL_channels_exportMessageLink) request;
            TLRPC.Chat chat = channelOf(req.channel);
            String username = org.telegram.messenger.ChatObject.getPublicUsername(chat);
            TLRPC.TL_exportedMessageLink link = new TLRPC.TL_exportedMessageLink();
            link.link = "https://t.me/" + (username == null || username.isEmpty() ? "c/" + chat.id : username) + "/" + req.id;
            return link;
        } else if (request instanceof TLRPC.TL_channels_getForumTopics) {
            return getForumTopics((TLRPC.TL_channels_getForumTopics) request);
        } else if (request instanceof TLRPC.TL_channels_createForumTopic) {
            return createForumTopic((TLRPC.TL_channels_createForumTopic) request);
        } else if (request instanceof TL_bots.allowSendMessage) {
            TLRPC.User bot = userOf(((TL_bots.allowSendMessage) request).bot);
            if (!bot.bot) {
                throw new RpcException(400, "BOT_INVALID");
            }
            TLRPC.TL_updates updates = new TLRPC.TL_updates();
            updates.users.add(bot);
            updates.date = now();
            return updates;
        } else if (request instanceof TL_stars.TL_payments_getStarsStatus) {
            TL_stars.TL_payments_getStarsStatus req = (TL_stars.TL_payments_getStarsStatus) request;
            if (dialogIdOf(req.peer) != selfId) {
                throw new RpcException(400, "PEER_ID_INVALID");
            }
            TL_stars.StarsStatus status = new TL_stars.TL_payments_starsStatus();
            status.balance = req.ton ? 0 : starsBalance;
            return status;
        } else if (request instanceof TLRPC.TL_help_getAppConfig) {
            // the data file's app config (its premium bot, a bot of the file)
            TLRPC.TL_help_appConfig config = new TLRPC.TL_help_appConfig();
            config.config = new TLRPC.TL_dataJSON();
            config.config.data = String.valueOf(data.optJSONObject("app_config"));
            return config;
        } else if (request instanceof TL_account.getPassword) {
            TL_account.Password password = new TL_account.TL_password();
            password.has_password = data.optBoolean("has_password");
            password.hint = data.optString("password_hint", null);
            password.srp_id = srpId;
            password.srp_B = srpB;
            return password;
        } else if (request instanceof TL_wallet.getTransactionsByMsgHash) {
            return walletTransactions(((TL_wallet.getTransactionsByMsgHash) request).msg_hash);
        } else if (request instanceof TL_wallet.getTonConnectSessions) {
            return tonConnectSessions();
        } else if (request instanceof TL_wallet.disconnectTonConnectSession) {
            return disconnectTonConnectSession(((TL_wallet.disconnectTonConnectSession) request).id);
        } else if (request instanceof TL_wallet.getCollectibles) {
            return collectibles();
        } else if (request instanceof TL_wallet.transferCollectible) {
            return transferCollectible((TL_wallet.transferCollectible) request);
        } else if (request instanceof TL_wallet.getWallet) {
            return walletCard();
        } else if (request instanceof TL_wallet.setWallet) {
            return setWallet(((TL_wallet.setWallet) request).address);
        } else if (request instanceof TL_wallet.sendGrams) {
            return sendGrams((TL_wallet.sendGrams) request);
        } else if (request instanceof TL_wallet.setCardStickers) {
            return setCardStickers((TL_wallet.setCardStickers) request);
        } else if (request instanceof TL_toncenter.performApiRequest) {
            return tonApi((TL_toncenter.performApiRequest) request);
        }
        throw new RpcException(400, "INPUT_METHOD_INVALID_" + request.getClass().getSimpleName());
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private boolean isChannel(long chatId) {
        return chats.get(chatId) instanceof TLRPC.TL_channel;
    }

    private TLRPC.Peer peerOf(long dialogId) {
        TLRPC.Peer peer;
        if (dialogId > 0) {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = dialogId;
        } else if (isChannel(-dialogId)) {
            peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -dialogId;
        } else {
            peer = new TLRPC.TL_peerChat();
            peer.chat_id = -dialogId;
        }
        return peer;
    }

    private static long dialogIdOf(TLRPC.Peer peer) {
        if (peer == null) {
            return 0;
        }
        if (peer.user_id != 0) {
            return peer.user_id;
        }
        return -(peer.channel_id != 0 ? peer.channel_id : peer.chat_id);
    }

    private long dialogIdOf(TLRPC.InputPeer peer) {
        if (peer == null || peer instanceof TLRPC.TL_inputPeerEmpty) {
            return 0;
        }
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return selfId;
        }
        if (peer instanceof TLRPC.TL_inputPeerUser || peer.user_id != 0) {
            return peer.user_id;
        }
        return -(peer.channel_id != 0 ? peer.channel_id : peer.chat_id);
    }

    // The dialog a peer names, or PEER_ID_INVALID when the data holds no such user or chat.
    private long resolveDialog(TLRPC.InputPeer peer) throws RpcException {
        long dialogId = dialogIdOf(peer);
        if (dialogId > 0 ? users.containsKey(dialogId) : dialogId < 0 && chats.containsKey(-dialogId)) {
            if (dialogId < 0) {
                boolean channel = isChannel(-dialogId);
                if (channel != (peer instanceof TLRPC.TL_inputPeerChannel || peer.channel_id != 0)) {
                    throw new RpcException(400, "PEER_ID_INVALID");
                }
            }
            return dialogId;
        }
        throw new RpcException(400, "PEER_ID_INVALID");
    }

    private TLRPC.Chat channelOf(TLRPC.InputChannel channel) throws RpcException {
        // Only channel_id is looked at and access_hash is never compared, unlike the Telegram
        // server, which rejects a channel whose access hash does not match.
        TLRPC.Chat chat = channel == null ? null : chats.get(channel.channel_id);
        if (!(chat instanceof TLRPC.TL_channel)) {
            throw new RpcException(400, "CHANNEL_INVALID");
        }
        return chat;
    }

    private TLRPC.User userOf(TLRPC.InputUser inputUser) throws RpcException {
        // Only user_id is looked at and access_hash is never compared, unlike the Telegram server,
        // which rejects a user whose access hash does not match.
        TLRPC.User user = inputUser == null ? null
                : users.get(inputUser instanceof TLRPC.TL_inputUserSelf ? selfId : inputUser.user_id);
        if (user == null) {
            throw new RpcException(400, "USER_ID_INVALID");
        }
        return user;
    }

    // Newest first.
    private List<TLRPC.Message> messagesOf(long dialogId) {
        TreeMap<Integer, TLRPC.Message> map = history.get(dialogId);
        return map == null ? new ArrayList<>() : new ArrayList<>(map.descendingMap().values());
    }

    // One page of a newest-first list: below offset_id (or older than offset_date on the first
    // page), moved by add_offset, inside max_id/min_id, at most limit long.
    private static List<TLRPC.Message> page(List<TLRPC.Message> list, int offsetId, int offsetDate, int addOffset, int limit, int maxId, int minId) {
        int start = 0;
        if (offsetId != 0) {
            while (start < list.size() && list.get(start).id >= offsetId) {
                start++;
            }
        } else if (offsetDate != 0) {
            while (start < list.size() && list.get(start).date >= offsetDate) {
                start++;
            }
        }
        start = Math.max(0, start + addOffset);
        if (limit <= 0) {
            limit = 20;
        }
        limit = Math.min(limit, 100);
        List<TLRPC.Message> result = new ArrayList<>();
        for (int i = start; i < list.size() && result.size() < limit; i++) {
            TLRPC.Message message = list.get(i);
            if (maxId != 0 && message.id >= maxId || minId != 0 && message.id <= minId) {
                continue;
            }
            result.add(message);
        }
        return result;
    }

    private TLRPC.messages_Messages messagesResult(long dialogId, List<TLRPC.Message> page, int total) {
        TLRPC.messages_Messages result;
        if (dialogId < 0 && isChannel(-dialogId)) {
            result = new TLRPC.TL_messages_channelMessages();
            result.pts = pts;
            result.count = total;
        } else if (page.size() < total) {
            result = new TLRPC.TL_messages_messagesSlice();
            result.count = total;
        } else {
            result = new TLRPC.TL_messages_messages();
            result.count = total;
        }
        result.messages.addAll(page);
        LinkedHashSet<Long> userIds = new LinkedHashSet<>();
        LinkedHashSet<Long> chatIds = new LinkedHashSet<>();
        if (dialogId > 0) {
            userIds.add(dialogId);
        } else {
            chatIds.add(-dialogId);
        }
        for (TLRPC.Message message : page) {
            collectPeer(message.from_id, userIds, chatIds);
            if (message.fwd_from != null) {
                collectPeer(message.fwd_from.from_id, userIds, chatIds);
            }
            if (message.action != null && message.action.chat_id != 0) {
                chatIds.add(message.action.chat_id);
            }
        }
        for (long id : userIds) {
            TLRPC.User user = users.get(id);
            if (user != null) {
                result.users.add(user);
            }
        }
        for (long id : chatIds) {
            TLRPC.Chat chat = chats.get(id);
            if (chat != null) {
                result.chats.add(chat);
            }
        }
        return result;
    }

    private static void collectPeer(TLRPC.Peer peer, LinkedHashSet<Long> userIds, LinkedHashSet<Long> chatIds) {
        long id = dialogIdOf(peer);
        if (id > 0) {
            userIds.add(id);
        } else if (id < 0) {
            chatIds.add(-id);
        }
    }

    private TLRPC.messages_Messages getHistory(TLRPC.TL_messages_getHistory req) throws RpcException {
        long dialogId = resolveDialog(req.peer);
        List<TLRPC.Message> all = messagesOf(dialogId);
        List<TLRPC.Message> page = page(all, req.offset_id, req.offset_date, req.add_offset, req.limit, req.max_id, req.min_id);
        return messagesResult(dialogId, page, all.size());
    }

    private TLRPC.messages_Messages search(TLRPC.TL_messages_search req) throws RpcException {
        long dialogId = resolveDialog(req.peer);
        String query = req.q == null ? "" : req.q.trim().toLowerCase(Locale.ROOT);
        long fromId = dialogIdOf(req.from_id);
        int topMsgId = (req.flags & 2) != 0 ? req.top_msg_id : 0;
        List<TLRPC.Message> matched = new ArrayList<>();
        for (TLRPC.Message message : messagesOf(dialogId)) {
            if (!query.isEmpty() && (message.message == null || !message.message.toLowerCase(Locale.ROOT).contains(query))) {
                continue;
            }
            if (req.from_id != null && (fromId == 0 || dialogIdOf(message.from_id) != fromId)) {
                continue;
            }
            if (req.min_date > 0 && message.date < req.min_date || req.max_date > 0 && message.date > req.max_date) {
                continue;
            }
            if (topMsgId != 0 && message.id != topMsgId && topOf(message) != topMsgId) {
                continue;
            }
            if (!matchesFilter(message, req.filter)) {
                continue;
            }
            matched.add(message);
        }
        List<TLRPC.Message> page = page(matched, req.offset_id, 0, req.add_offset, req.limit, req.max_id, req.min_id);
        TLRPC.messages_Messages result = messagesResult(dialogId, page, matched.size());
        if (result instanceof TLRPC.TL_messages_messages && page.size() < matched.size()) {
            TLRPC.messages_Messages slice = new TLRPC.TL_messages_messagesSlice();
            slice.messages = result.messages;
            slice.users = result.users;
            slice.chats = result.chats;
            slice.count = matched.size();
            return slice;
        }
        return result;
    }

    private static int topOf(TLRPC.Message message) {
        if (message.reply_to == null || !message.reply_to.forum_topic) {
            return 0;
        }
        return message.reply_to.reply_to_top_id != 0 ? message.reply_to.reply_to_top_id : message.reply_to.reply_to_msg_id;
    }

    private static boolean matchesFilter(TLRPC.Message message, TLRPC.MessagesFilter filter) {
        if (filter == null || filter instanceof TLRPC.TL_inputMessagesFilterEmpty) {
            return true;
        }
        if (message.action != null) {
            return false;
        }
        boolean photo = message.media instanceof TLRPC.TL_messageMediaPhoto;
        boolean video = message.media instanceof TLRPC.TL_messageMediaDocument && message.media.document != null
                && message.media.document.mime_type != null && message.media.document.mime_type.startsWith("video/");
        if (filter instanceof TLRPC.TL_inputMessagesFilterPhotos) {
            return photo;
        } else if (filter instanceof TLRPC.TL_inputMessagesFilterVideo) {
            return video;
        } else if (filter instanceof TLRPC.TL_inputMessagesFilterPhotoVideo) {
            return photo || video;
        } else if (filter instanceof TLRPC.TL_inputMessagesFilterDocument) {
            return message.media instanceof TLRPC.TL_messageMediaDocument && !video;
        } else if (filter instanceof TLRPC.TL_inputMessagesFilterUrl) {
            return message.message != null && (message.message.contains("http://") || message.message.contains("https://"));
        } else if (filter instanceof TLRPC.TL_inputMessagesFilterPinned) {
            return message.pinned;
        }
        return false;
    }

    private TLRPC.messages_Dialogs getDialogs(TLRPC.TL_messages_getDialogs req) {
        List<TLRPC.Message> tops = new ArrayList<>();
        for (Map.Entry<Long, TreeMap<Integer, TLRPC.Message>> entry : history.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                long dialogId = entry.getKey();
                TLRPC.Chat chat = dialogId < 0 ? chats.get(-dialogId) : null;
                if (chat != null && (chat.deactivated || chat.left) || folders.getOrDefault(dialogId, 0) != req.folder_id) {
                    continue;
                }
                tops.add(entry.getValue().lastEntry().getValue());
            }
        }
        tops.sort((a, b) -> Integer.compare(b.date, a.date));
        TLRPC.messages_Dialogs result = new TLRPC.TL_messages_dialogs();
        int limit = req.limit <= 0 ? 100 : req.limit;
        LinkedHashSet<Long> userIds = new LinkedHashSet<>();
        LinkedHashSet<Long> chatIds = new LinkedHashSet<>();
        for (TLRPC.Message top : tops) {
            // Paging here goes by offset_date alone and does not read offset_id, offset_peer or
            // hash, unlike the Telegram server, which uses offset_id and offset_peer to place the
            // page.
            if (req.offset_date != 0 && top.date >= req.offset_date) {
                continue;
            }
            if (result.dialogs.size() >= limit) {
                break;
            }
            TLRPC.Dialog dialog = new TLRPC.TL_dialog();
            dialog.id = top.dialog_id;
            dialog.peer = peerOf(top.dialog_id);
            dialog.top_message = top.id;
            dialog.folder_id = req.folder_id;
            dialog.last_message_date = top.date;
            // the incoming messages that the data marks unread
            for (TLRPC.Message message : history.get(top.dialog_id).values()) {
                dialog.unread_count += message.unread && !message.out ? 1 : 0;
            }
            dialog.notify_settings = new TLRPC.TL_peerNotifySettings();
            result.dialogs.add(dialog);
            result.messages.add(top);
            collectPeer(dialog.peer, userIds, chatIds);
            collectPeer(top.from_id, userIds, chatIds);
        }
        for (long id : userIds) {
            if (users.containsKey(id)) {
                result.users.add(users.get(id));
            }
        }
        for (long id : chatIds) {
            if (chats.containsKey(id)) {
                result.chats.add(chats.get(id));
            }
        }
        result.count = result.dialogs.size();
        if (result.dialogs.size() < tops.size()) {
            TLRPC.messages_Dialogs slice = new TLRPC.TL_messages_dialogsSlice();
            slice.dialogs = result.dialogs;
            slice.messages = result.messages;
            slice.users = result.users;
            slice.chats = result.chats;
            slice.count = tops.size();
            return slice;
        }
        return result;
    }

    // Everyone may delete a message of a private chat; in a group only the sender, the creator or
    // an admin with delete_messages may. Ids the caller may not delete are left; in a channel one
    // such id fails the whole call.
    private TLRPC.TL_messages_affectedMessages deleteMessages(long channelId, List<Integer> ids) throws RpcException {
        List<Long> dialogs = new ArrayList<>();
        if (channelId != 0) {
            dialogs.add(-channelId);
        } else {
            for (long dialogId : history.keySet()) {
                if (dialogId > 0 || !isChannel(-dialogId)) {
                    dialogs.add(dialogId);
                }
            }
        }
        if (channelId != 0) {
            TreeMap<Integer, TLRPC.Message> map = history.get(-channelId);
            for (int id : ids) {
                TLRPC.Message message = map == null ? null : map.get(id);
                if (message != null && !mayDelete(-channelId, message)) {
                    throw new RpcException(403, "MESSAGE_DELETE_FORBIDDEN");
                }
            }
        }
        int removed = 0;
        for (long dialogId : dialogs) {
            TreeMap<Integer, TLRPC.Message> map = history.get(dialogId);
            if (map == null) {
                continue;
            }
            for (int id : ids) {
                TLRPC.Message message = map.get(id);
                if (message != null && mayDelete(dialogId, message)) {
                    map.remove(id);
                    removed++;
                }
            }
        }
        TLRPC.TL_messages_affectedMessages result = new TLRPC.TL_messages_affectedMessages();
        pts += removed;
        result.pts = pts;
        result.pts_count = removed;
        return result;
    }

    // Clears a private chat or basic group up to max_id (0: all of it), within min_date/max_date
    // when they are given. A channel's history is not deleted this way.
    private TLRPC.TL_messages_affectedHistory deleteHistory(TLRPC.TL_messages_deleteHistory req) throws RpcException {
        long dialogId = resolveDialog(req.peer);
        if (dialogId < 0 && isChannel(-dialogId)) {
            throw new RpcException(400, "PEER_ID_INVALID");
        }
        TreeMap<Integer, TLRPC.Message> map = history.get(dialogId);
        int removed = 0;
        if (map != null) {
            for (java.util.Iterator<TLRPC.Message> it = map.values().iterator(); it.hasNext(); ) {
                TLRPC.Message message = it.next();
                if (req.max_id != 0 && message.id > req.max_id
                        || req.min_date != 0 && message.date < req.min_date
                        || req.max_date != 0 && message.date > req.max_date) {
                    continue;
                }
                it.remove();
                removed++;
            }
            if (map.isEmpty() && !req.just_clear) {
                history.remove(dialogId);
            }
        }
        pts += removed;
        TLRPC.TL_messages_affectedHistory result = new TLRPC.TL_messages_affectedHistory();
        result.pts = pts;
        result.pts_count = removed;
        return result;
    }

    private boolean mayDelete(long dialogId, TLRPC.Message message) {
        if (dialogId > 0 || message.out || dialogIdOf(message.from_id) == selfId) {
            return true;
        }
        TLRPC.Chat chat = chats.get(-dialogId);
        return chat != null && (chat.creator || chat.admin_rights != null && chat.admin_rights.delete_messages);
    }

    private TLRPC.Updates sendReaction(TLRPC.TL_messages_sendReaction req) throws RpcException {
        long dialogId = resolveDialog(req.peer);
        TreeMap<Integer, TLRPC.Message> map = history.get(dialogId);
        TLRPC.Message message = map == null ? null : map.get(req.msg_id);
        if (message == null || message.action != null) {
            throw new RpcException(400, "MESSAGE_ID_INVALID");
        }
        if (message.reactions == null) {
            message.reactions = new TLRPC.TL_messageReactions();
        }
        List<TLRPC.ReactionCount> results = message.reactions.results;
        for (int i = results.size() - 1; i >= 0; i--) {
            TLRPC.ReactionCount count = results.get(i);
            if (count.chosen) {
                count.chosen = false;
                count.chosen_order = 0;
                count.count--;
                if (count.count <= 0) {
                    results.remove(i);
                }
            }
        }
        int order = 1;
        for (TLRPC.Reaction reaction : req.reaction) {
            TLRPC.ReactionCount found = null;
            for (TLRPC.ReactionCount count : results) {
                if (sameReaction(count.reaction, reaction)) {
                    found = count;
                }
            }
            if (found == null) {
                found = new TLRPC.TL_reactionCount();
                found.reaction = reaction;
                results.add(found);
            }
            found.count++;
            found.chosen = true;
            found.chosen_order = order++;
        }
        if (results.isEmpty()) {
            message.reactions = null;
        }
        TLRPC.TL_updateMessageReactions update = new TLRPC.TL_updateMessageReactions();
        update.peer = peerOf(dialogId);
        update.msg_id = message.id;
        update.reactions = message.reactions != null ? message.reactions : new TLRPC.TL_messageReactions();
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = now();
        return updates;
    }

    // Puts the user's vote on the given options, replacing an earlier one; no options takes it back.
    private TLRPC.Updates sendVote(TLRPC.TL_messages_sendVote req) throws RpcException {
        long dialogId = resolveDialog(req.peer);
        TreeMap<Integer, TLRPC.Message> map = history.get(dialogId);
        TLRPC.Message message = map == null ? null : map.get(req.msg_id);
        if (message == null || !(message.media instanceof TLRPC.TL_messageMediaPoll)) {
            throw new RpcException(400, "MESSAGE_ID_INVALID");
        }
        TLRPC.MessageMedia media = message.media;
        if (media.poll.closed) {
            throw new RpcException(400, "MESSAGE_POLL_CLOSED");
        }
        if (req.options.size() > 1 && !media.poll.multiple_choice) {
            throw new RpcException(400, "OPTIONS_TOO_MUCH");
        }
        List<TLRPC.TL_pollAnswerVoters> chosen = new ArrayList<>();
        for (byte[] option : req.options) {
            TLRPC.TL_pollAnswerVoters found = null;
            for (TLRPC.TL_pollAnswerVoters voters : media.results.results) {
                if (java.util.Arrays.equals(voters.option, option)) {
                    found = voters;
                }
            }
            if (found == null) {
                throw new RpcException(400, "OPTION_INVALID");
            }
            chosen.add(found);
        }
        boolean hadVote = false;
        for (TLRPC.TL_pollAnswerVoters voters : media.results.results) {
            if (voters.chosen) {
                voters.chosen = false;
                voters.voters--;
                hadVote = true;
            }
        }
        for (TLRPC.TL_pollAnswerVoters voters : chosen) {
            voters.chosen = true;
            voters.voters++;
        }
        media.results.total_voters += (req.options.isEmpty() ? 0 : 1) - (hadVote ? 1 : 0);
        TLRPC.TL_updateMessagePoll update = new TLRPC.TL_updateMessagePoll();
        update.poll_id = media.poll.id;
        update.poll = media.poll;
        update.results = media.results;
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = now();
        return updates;
    }

    private static boolean sameReaction(TLRPC.Reaction a, TLRPC.Reaction b) {
        if (a instanceof TLRPC.TL_reactionEmoji && b instanceof TLRPC.TL_reactionEmoji) {
            return ((TLRPC.TL_reactionEmoji) a).emoticon.equals(((TLRPC.TL_reactionEmoji) b).emoticon);
        }
        if (a instanceof TLRPC.TL_reactionCustomEmoji && b instanceof TLRPC.TL_reactionCustomEmoji) {
            return ((TLRPC.TL_reactionCustomEmoji) a).document_id == ((TLRPC.TL_reactionCustomEmoji) b).document_id;
        }
        return a != null && b != null && a.getClass() == b.getClass();
    }

    // A voice or other uploaded file becomes a document that the server keeps with its bytes; an external one (a GIF's link) keeps its link.
    private TLRPC.Updates sendMedia(TLRPC.TL_messages_sendMedia req) throws RpcException {
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        TLRPC.Document document = new TLRPC.TL_document();
        document.id = 7_000_000L + files.size() + 1;
        document.date = now();
        document.mime_type = req.media.mime_type;
        document.attributes.addAll(req.media.attributes);
        document.video_thumbs.addAll(req.media.video_thumbs);
        if (req.media instanceof TLRPC.TL_inputMediaUploadedDocument) {
            java.io.ByteArrayOutputStream upload = req.media.file == null ? null : uploads.remove(req.media.file.id);
            if (upload == null) {
                throw new RpcException(400, "FILE_PARTS_INVALID");
            }
            byte[] bytes = upload.toByteArray();
            document.file_name = document.file_name_fixed = req.media.file.name;
            document.size = bytes.length;
            files.put(document.id, bytes);
        } else {
            if (req.media.url == null || req.media.url.isEmpty()) {
                throw new RpcException(400, "WEBDOCUMENT_URL_INVALID");
            }
            files.put(document.id, req.media.url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            media.voice |= attribute instanceof TLRPC.TL_documentAttributeAudio && attribute.voice;
        }
        media.document = document;
        media.flags |= 1;
        TLRPC.TL_messages_sendMessage text = new TLRPC.TL_messages_sendMessage();
        text.peer = req.peer;
        text.message = req.message;
        text.entities = req.entities;
        text.random_id = req.random_id;
        text.top_msg_id = req.top_msg_id;
        text.silent = req.silent;
        return sendMessage(text, media);
    }

    /** The bytes of a document sent to the server (a GIF's: its link). */
    public byte[] getFile(long documentId) {
        return files.get(documentId);
    }

    /** Each message is sent again to the target peer with its text and media, marked as forwarded from its sender. */
    private TLRPC.Updates forwardMessages(TLRPC.TL_messages_forwardMessages req) throws RpcException {
        TreeMap<Integer, TLRPC.Message> from = history.getOrDefault(resolveDialog(req.from_peer), new TreeMap<>());
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        for (int i = 0; i < req.id.size(); i++) {
            TLRPC.Message original = from.get(req.id.get(i));
            if (original == null) {
                throw new RpcException(400, "MESSAGE_ID_INVALID");
            }
            TLRPC.TL_messages_sendMessage copy = new TLRPC.TL_messages_sendMessage();
            copy.peer = req.to_peer;
            copy.message = original.message;
            copy.entities = original.entities;
            copy.random_id = req.random_id.get(i);
            copy.top_msg_id = req.top_msg_id;
            TLRPC.Updates sent = sendMessage(copy, original.media);
            TLRPC.Message message = ((TLRPC.TL_updateNewMessage) sent.updates.get(0)).message;
            message.fwd_from = original.fwd_from != null ? original.fwd_from : new TLRPC.TL_messageFwdHeader();
            if (original.fwd_from == null) {
                message.fwd_from.from_id = original.from_id;
                message.fwd_from.date = original.date;
            }
            updates.updates.addAll(sent.updates);
            updates.date = sent.date;
        }
        return updates;
    }

    private TLRPC.Updates sendMessage(TLRPC.TL_messages_sendMessage req) throws RpcException {
        TLRPC.Updates updates = sendMessage(req, null);
        // the AI bot's service (the backend) answers a text sent to it, as an incoming message from the bot
        TLRPC.Message sent = ((TLRPC.TL_updateNewMessage) updates.updates.get(0)).message;
        TLRPC.User bot = users.get(sent.dialog_id);
        String answer = bot != null && bot.bot ? server.BackendServer.aiBotAnswer(bot.username, req.message) : null;
        if (answer != null) {
            TLRPC.Message reply = new TLRPC.TL_message();
            reply.id = ++lastMessageId;
            reply.dialog_id = sent.dialog_id;
            reply.peer_id = peerOf(bot.id);
            reply.from_id = peerOf(bot.id);
            reply.unread = true;
            reply.date = now();
            reply.message = answer;
            history.get(sent.dialog_id).put(reply.id, reply);
            TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
            update.message = reply;
            update.pts = ++pts;
            update.pts_count = 1;
            updates.updates.add(update);
            updates.users.add(bot);
        }
        return updates;
    }

    private TLRPC.Updates sendMessage(TLRPC.TL_messages_sendMessage req, TLRPC.MessageMedia media) throws RpcException {
        long dialogId = resolveDialog(req.peer);
        TLRPC.Chat chat = dialogId < 0 ? chats.get(-dialogId) : null;
        // Only the creator may post to a broadcast channel here, unlike the Telegram server, which
        // also lets admins with the right to post messages do so.
        if (chat != null && (chat.deactivated || chat.broadcast && !chat.creator)) {
            throw new RpcException(403, "CHAT_WRITE_FORBIDDEN");
        }
        if (media == null && (req.message == null || req.message.trim().isEmpty())) {
            throw new RpcException(400, "MESSAGE_EMPTY");
        }
        // A repeated random_id is stored as one more new message here, unlike the Telegram server,
        // which refuses a duplicate random_id.
        TreeMap<Integer, TLRPC.Message> map = history.computeIfAbsent(dialogId, k -> new TreeMap<>());
        TLRPC.Message message = new TLRPC.TL_message();
        if (chat instanceof TLRPC.TL_channel) {
            message.id = map.isEmpty() ? 1 : map.lastKey() + 1;
        } else {
            message.id = ++lastMessageId;
        }
        message.dialog_id = dialogId;
        message.peer_id = peerOf(dialogId);
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = selfId;
        message.out = true;
        message.date = now();
        message.message = req.message;
        message.entities = new ArrayList<>(req.entities);
        message.random_id = req.random_id;
        message.silent = req.silent;
        message.media = media;
        int replyTo = req.reply_to != null ? req.reply_to.reply_to_msg_id : 0;
        if (req.top_msg_id != 0 || replyTo != 0) {
            message.reply_to = new TLRPC.TL_messageReplyHeader();
            message.reply_to.reply_to_msg_id = replyTo != 0 ? replyTo : req.top_msg_id;
            message.reply_to.reply_to_top_id = replyTo != 0 ? req.top_msg_id : 0;
            message.reply_to.forum_topic = req.top_msg_id != 0;
        }
        map.put(message.id, message);
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = message;
        update.pts = ++pts;
        update.pts_count = 1;
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.date = message.date;
        return updates;
    }

    private TLRPC.Chat invitedChat(String hash) throws RpcException {
        Long chatId = hash == null ? null : invites.get(hash);
        if (chatId == null) {
            throw new RpcException(400, "INVITE_HASH_INVALID");
        }
        return chats.get(chatId);
    }

    private TLRPC.Updates channelUpdates(TLRPC.Chat chat) {
        TLRPC.TL_updateChannel update = new TLRPC.TL_updateChannel();
        update.channel_id = chat.id;
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.chats.add(chat);
        updates.date = now();
        return updates;
    }

    // Adds the users to the account's contacts or removes them; they come back with their contact flag.
    private TLRPC.Updates setContacts(List<TLRPC.InputUser> ids, boolean contact) throws RpcException {
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        for (TLRPC.InputUser id : ids) {
            TLRPC.User user = userOf(id);
            user.contact = contact;
            updates.users.add(user);
        }
        updates.date = now();
        return updates;
    }

    // Removes a member of a group whose members the data lists; only its creator or an admin may. Their messages stay.
    private TLRPC.Updates removeMember(TLRPC.Chat chat, long userId) throws RpcException {
        if (!chat.creator && (chat.admin_rights == null || !chat.admin_rights.other)) {
            throw new RpcException(400, "CHAT_ADMIN_REQUIRED");
        }
        TLRPC.ChatFull full = chatFulls.get(chat.id);
        if (full.participants == null || !full.participants.participants.removeIf(member -> member.user_id == userId)) {
            throw new RpcException(400, "USER_NOT_PARTICIPANT");
        }
        full.participants_count = --chat.participants_count;
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.chats.add(chat);
        updates.date = now();
        return updates;
    }

    private TLRPC.Updates createChannel(TLRPC.TL_channels_createChannel req) throws RpcException {
        if (req.title == null || req.title.trim().isEmpty()) {
            throw new RpcException(400, "CHAT_TITLE_EMPTY");
        }
        long id = 200001;
        while (chats.containsKey(id)) {
            id++;
        }
        TLRPC.Chat chat = new TLRPC.TL_channel();
        chat.id = id;
        chat.access_hash = id * 37;
        chat.title = req.title;
        chat.creator = true;
        chat.broadcast = req.broadcast;
        chat.megagroup = req.megagroup || req.forum;
        chat.forum = req.forum;
        chat.participants_count = 1;
        chat.date = now();
        chats.put(id, chat);
        TLRPC.ChatFull full = new TLRPC.TL_channelFull();
        full.id = id;
        full.about = req.about == null ? "" : req.about;
        full.participants_count = 1;
        chatFulls.put(id, full);
        TLRPC.Message created = new TLRPC.TL_messageService();
        created.id = 1;
        created.dialog_id = -id;
        created.peer_id = peerOf(-id);
        created.from_id = peerOf(selfId);
        created.out = true;
        created.date = chat.date;
        created.message = "";
        created.action = new TLRPC.TL_messageActionChannelCreate();
        created.action.title = chat.title;
        history.computeIfAbsent(-id, k -> new TreeMap<>()).put(created.id, created);
        addGeneralTopic(chat);
        TLRPC.TL_updates updates = (TLRPC.TL_updates) channelUpdates(chat);
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = created;
        update.pts = 1;
        update.pts_count = 1;
        updates.updates.add(update);
        return updates;
    }

    private TLRPC.TL_forumTopic topicOf(TLRPC.Message created, List<TLRPC.Message> all) {
        TLRPC.TL_forumTopic topic = new TLRPC.TL_forumTopic();
        topic.id = created.id;
        topic.date = created.date;
        topic.title = created.action.title;
        topic.icon_color = ((TLRPC.TL_messageActionTopicCreate) created.action).icon_color;
        topic.icon_emoji_id = ((TLRPC.TL_messageActionTopicCreate) created.action).icon_emoji_id;
        topic.from_id = created.from_id;
        topic.my = dialogIdOf(created.from_id) == selfId;
        topic.top_message = created.id;
        for (TLRPC.Message message : all) {
            if (topOf(message) == created.id && message.id > topic.top_message) {
                topic.top_message = message.id;
            }
        }
        return topic;
    }

    // The topics of a forum, the one with the newest message first, below offset_date/offset_id,
    // filtered by q, at most limit long.
    private TLRPC.TL_messages_forumTopics getForumTopics(TLRPC.TL_channels_getForumTopics req) throws RpcException {
        TLRPC.Chat chat = channelOf(req.channel);
        if (!chat.forum) {
            throw new RpcException(400, "CHANNEL_FORUM_MISSING");
        }
        List<TLRPC.Message> all = messagesOf(-chat.id);
        List<TLRPC.TL_forumTopic> topics = new ArrayList<>();
        String query = req.q == null ? "" : req.q.toLowerCase(Locale.ROOT);
        for (TLRPC.Message message : all) {
            if (message.action instanceof TLRPC.TL_messageActionTopicCreate
                    && (query.isEmpty() || message.action.title.toLowerCase(Locale.ROOT).contains(query))) {
                topics.add(topicOf(message, all));
            }
        }
        topics.sort((a, b) -> Integer.compare(b.top_message, a.top_message));
        TLRPC.TL_messages_forumTopics result = new TLRPC.TL_messages_forumTopics();
        result.count = topics.size();
        int limit = req.limit <= 0 ? 20 : req.limit;
        TreeMap<Integer, TLRPC.Message> map = history.get(-chat.id);
        LinkedHashSet<Long> userIds = new LinkedHashSet<>();
        LinkedHashSet<Long> chatIds = new LinkedHashSet<>();
        chatIds.add(chat.id);
        for (TLRPC.TL_forumTopic topic : topics) {
            // offset_date is never read, so topics page by offset_id alone, unlike the Telegram
            // server, which also uses offset_date and offset_topic.
            if (req.offset_id != 0 && topic.top_message >= req.offset_id) {
                continue;
            }
            if (result.topics.size() >= limit) {
                break;
            }
            result.topics.add(topic);
            TLRPC.Message top = map.get(topic.top_message);
            result.messages.add(top);
            collectPeer(top.from_id, userIds, chatIds);
            collectPeer(topic.from_id, userIds, chatIds);
        }
        for (long id : userIds) {
            if (users.containsKey(id)) {
                result.users.add(users.get(id));
            }
        }
        for (long id : chatIds) {
            if (chats.containsKey(id)) {
                result.chats.add(chats.get(id));
            }
        }
        result.pts = pts;
        return result;
    }

    // A forum starts with its General topic, as the messenger's forums do.
    private void addGeneralTopic(TLRPC.Chat chat) throws RpcException {
        if (chat.forum && messagesOf(-chat.id).stream().noneMatch(m -> m.action instanceof TLRPC.TL_messageActionTopicCreate)) {
            TLRPC.TL_channels_createForumTopic general = new TLRPC.TL_channels_createForumTopic();
            general.channel = new TLRPC.TL_inputChannel();
            general.channel.channel_id = chat.id;
            general.channel.access_hash = chat.access_hash;
            general.title = "General";
            createForumTopic(general);
        }
    }

    private TLRPC.Updates createForumTopic(TLRPC.TL_channels_createForumTopic req) throws RpcException {
        TLRPC.Chat chat = channelOf(req.channel);
        if (!chat.forum) {
            throw new RpcException(400, "CHANNEL_FORUM_MISSING");
        }
        if (req.title == null || req.title.trim().isEmpty()) {
            throw new RpcException(400, "TOPIC_TITLE_EMPTY");
        }
        TreeMap<Integer, TLRPC.Message> map = history.computeIfAbsent(-chat.id, k -> new TreeMap<>());
        TLRPC.Message created = new TLRPC.TL_messageService();
        created.id = map.isEmpty() ? 1 : map.lastKey() + 1;
        created.dialog_id = -chat.id;
        created.peer_id = peerOf(-chat.id);
        created.from_id = peerOf(selfId);
        created.out = true;
        created.date = now();
        created.message = "";
        TLRPC.TL_messageActionTopicCreate action = new TLRPC.TL_messageActionTopicCreate();
        action.title = req.title;
        action.icon_color = req.icon_color;
        action.icon_emoji_id = req.icon_emoji_id;
        created.action = action;
        created.random_id = req.random_id;
        map.put(created.id, created);
        TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
        update.message = created;
        update.pts = ++pts;
        update.pts_count = 1;
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        updates.chats.add(chat);
        updates.date = created.date;
        return updates;
    }

    private TLRPC.TL_messages_chatFull chatFull(TLRPC.Chat chat) {
        TLRPC.TL_messages_chatFull result = new TLRPC.TL_messages_chatFull();
        result.full_chat = chatFulls.get(chat.id);
        result.chats.add(chat);
        TLRPC.Chat migrated = chats.get(result.full_chat.migrated_from_chat_id);
        if (migrated != null) {
            result.chats.add(migrated);
        }
        return result;
    }

    private TLRPC.TL_users_userFull getFullUser(TLRPC.User user) {
        TLRPC.TL_users_userFull result = new TLRPC.TL_users_userFull();
        result.full_user = new TLRPC.TL_userFull();
        result.full_user.id = user.id;
        result.full_user.user = user;
        result.full_user.about = userAbout.getOrDefault(user.id, "");
        // the birthday and the count of gifts on the profile that the data file gives the user
        JSONObject o = userData.getOrDefault(user.id, new JSONObject());
        JSONObject birthday = o.optJSONObject("birthday");
        if (birthday != null) {
            result.full_user.birthday = new TL_account.TL_birthday();
            result.full_user.birthday.day = birthday.optInt("day");
            result.full_user.birthday.month = birthday.optInt("month");
        }
        result.full_user.stargifts_count = o.optInt("stargifts_count");
        result.full_user.blocked = blocked.contains(user.id);
        if (user.bot) {
            result.full_user.bot_info = new TLRPC.TL_botInfo();
            result.full_user.bot_info.user_id = user.id;
            result.full_user.bot_info.description = result.full_user.about;
        }
        result.full_user.wallet_card = user.id == selfId && data.has("wallet") ? walletCard() : user.wallet_card;
        result.users.add(user);
        return result;
    }

    private TLRPC.TL_contacts_resolvedPeer resolveUsername(String username) throws RpcException {
        TLRPC.TL_contacts_resolvedPeer result = new TLRPC.TL_contacts_resolvedPeer();
        String name = username == null ? "" : username.toLowerCase(Locale.ROOT);
        for (TLRPC.User user : users.values()) {
            if (user.username != null && user.username.toLowerCase(Locale.ROOT).equals(name)) {
                result.peer = peerOf(user.id);
                result.users.add(user);
                return result;
            }
        }
        for (TLRPC.Chat chat : chats.values()) {
            if (chat.username != null && chat.username.toLowerCase(Locale.ROOT).equals(name)) {
                result.peer = peerOf(-chat.id);
                result.chats.add(chat);
                return result;
            }
        }
        throw new RpcException(400, "USERNAME_NOT_OCCUPIED");
    }

    // A wallet made or imported on the device becomes the account's ("wallet"): it starts empty, unless it is that one.
    private TL_wallet.card setWallet(String address) {
        JSONObject wallet = data.optJSONObject("wallet");
        if (wallet == null || !wallet.optString("address").equals(address)) {
            try {
                data.put("wallet", new JSONObject().put("address", address).put("balance", 0));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return walletCard();
    }

    // A transfer takes its amount and fee off the account's wallet; a user's wallet of that address gets the amount.
    private TL_wallet.card sendGrams(TL_wallet.sendGrams req) throws RpcException {
        takeFromWallet(data.optJSONObject("wallet"), req.amount + req.fee);
        for (TLRPC.User user : users.values()) {
            if (user.wallet_card != null && GramWallet.addressEquals(user.wallet_card.address, req.to_address)) {
                user.wallet_card.balance += req.amount;
            }
        }
        return walletCard();
    }

    private static void takeFromWallet(JSONObject wallet, long amount) throws RpcException {
        if (wallet == null) {
            throw new RpcException(400, "WALLET_NOT_FOUND");
        }
        if (amount > wallet.optLong("balance")) {
            throw new RpcException(400, "BALANCE_TOO_LOW");
        }
        try {
            wallet.put("balance", wallet.optLong("balance") - amount);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // A wallet's card (the account's own unless another is given): the address and balance, and the collectibles stuck on it ("stickers").
    private TL_wallet.card walletCard() {
        return walletCard(data.optJSONObject("wallet"));
    }

    private TL_wallet.card walletCard(JSONObject wallet) {
        TL_wallet.card card = new TL_wallet.card();
        if (wallet != null) {
            card.address = wallet.optString("address");
            card.balance = wallet.optLong("balance");
            JSONArray stickers = wallet.optJSONArray("stickers");
            for (int i = 0; stickers != null && i < stickers.length(); i++) {
                JSONObject o = stickers.optJSONObject(i);
                TL_wallet.cardSticker sticker = new TL_wallet.cardSticker();
                sticker.nft = collectible(o.optString("nft_address"));
                sticker.coordinates = new TL_stories.TL_mediaAreaCoordinates();
                sticker.coordinates.x = o.optDouble("x");
                sticker.coordinates.y = o.optDouble("y");
                sticker.coordinates.w = o.optDouble("w");
                sticker.coordinates.h = o.optDouble("h");
                sticker.coordinates.rotation = o.optDouble("rotation");
                card.stickers.add(sticker);
                if (sticker.nft.address.equals(wallet.optString("bg_nft"))) {
                    card.bg_nft_item = sticker.nft;
                }
            }
        }
        return card;
    }

    private TL_wallet.walletTransactions walletTransactions(List<String> hashes) {
        TL_wallet.walletTransactions result = new TL_wallet.walletTransactions();
        JSONArray list = data.optJSONArray("wallet_transactions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (!hashes.contains(o.optString("msg_hash")) || o.optBoolean("pending")) {
                continue;
            }
            TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
            tx.msg_hash = o.optString("msg_hash");
            tx.hash = o.optString("hash");
            tx.amount = o.optLong("amount");
            tx.fee = o.optLong("fee");
            tx.date = o.optInt("date");
            tx.comment = o.optString("comment", null);
            tx.out = o.optBoolean("out");
            long toUser = o.optLong("to_user");
            if (toUser != 0) {
                tx.peer = new TL_wallet.walletTransactionPeerUser();
                tx.peer.user_id = toUser;
                if (users.containsKey(toUser)) {
                    result.users.add(users.get(toUser));
                }
            }
            result.transactions.add(tx);
        }
        return result;
    }

    // A pending transfer ("pending" in "wallet_transactions") is found once the chain confirms it.
    public synchronized void confirmWalletTransaction(String msgHash) {
        JSONArray list = data.optJSONArray("wallet_transactions");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString("msg_hash").equals(msgHash)) {
                list.optJSONObject(i).remove("pending");
            }
        }
    }

    // The account's connected apps ("ton_connect_sessions"): each with its app's manifest.
    private TL_wallet.tonConnectSessions tonConnectSessions() {
        TL_wallet.tonConnectSessions result = new TL_wallet.tonConnectSessions();
        JSONArray list = data.optJSONArray("ton_connect_sessions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
            session.id = o.optString("id");
            session.date = o.optInt("date");
            session.manifest = new TL_wallet.tonConnectManifest();
            session.manifest.name = o.optString("name");
            session.manifest.url = o.optString("url");
            result.sessions.add(session);
        }
        return result;
    }

    private TLRPC.Bool disconnectTonConnectSession(String id) throws RpcException {
        JSONArray list = data.optJSONArray("ton_connect_sessions");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString("id").equals(id)) {
                list.remove(i);
                return new TLRPC.TL_boolTrue();
            }
        }
        throw new RpcException(400, "SESSION_NOT_FOUND");
    }

    // The account's collectibles ("wallet_collectibles"): each an NFT with its gift's title, number, slug and art.
    private TL_wallet.collectibles collectibles() {
        TL_wallet.collectibles result = new TL_wallet.collectibles();
        JSONArray list = data.optJSONArray("wallet_collectibles");
        for (int i = 0; list != null && i < list.length(); i++) {
            result.collectibles.add(collectible(list.optJSONObject(i)));
        }
        return result;
    }

    // The account's collectible of that address; one it doesn't hold is only its address.
    private TL_wallet.nftItem collectible(String address) {
        JSONArray list = data.optJSONArray("wallet_collectibles");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString("address").equals(address)) {
                return collectible(list.optJSONObject(i));
            }
        }
        TL_wallet.nftItem nft = new TL_wallet.nftItem();
        nft.address = address;
        return nft;
    }

    private TL_wallet.nftItem collectible(JSONObject o) {
        TL_wallet.nftItem nft = new TL_wallet.nftItem();
        nft.address = o.optString("address");
        nft.name = o.optString("name");
        nft.gift = new TL_stars.StarGift();
        nft.gift.id = o.optLong("gift_id");
        nft.gift.title = o.optString("title");
        nft.gift.num = o.optInt("num");
        nft.gift.slug = o.optString("slug");
        if (o.has("art")) {
            // the gift's art is a small one-colour picture beside the data file, which the server holds as the document's bytes
            TLRPC.Document document = nft.gift.sticker = new TLRPC.TL_document();
            document.id = 9_000_000L + nft.gift.id;
            document.mime_type = "image/png";
            document.file_name = o.optString("art");
            try (InputStream in = MessengerServer.class.getResourceAsStream(document.file_name)) {
                files.put(document.id, in.readAllBytes());
            } catch (Exception e) {
                throw new IllegalStateException("art file " + document.file_name, e);
            }
            document.size = files.get(document.id).length;
        }
        return nft;
    }

    // A collectible leaves the account once the password checks out (when the account has one).
    private TL_wallet.walletTransaction transferCollectible(TL_wallet.transferCollectible req) throws RpcException {
        checkPassword(req.password);
        JSONArray list = data.optJSONArray("wallet_collectibles");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString("address").equals(req.nft_address)) {
                takeFromWallet(data.optJSONObject("wallet"), req.fee);
                list.remove(i);
                TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
                tx.out = true;
                tx.date = now();
                tx.hash = tx.msg_hash = Long.toHexString(new java.util.Random().nextLong());
                tx.peer = new TL_wallet.WalletTransactionPeer();
                tx.peer.address = req.to_address;
                return tx;
            }
        }
        throw new RpcException(400, "NFT_NOT_FOUND");
    }

    // The account's 2FA password, as its two-step settings would set it.
    public synchronized void setPassword(String password, String hint) {
        try {
            data.put("has_password", password != null);
            data.put("password", password);
            data.put("password_hint", hint);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // A request that needs the password: none given asks for it; the check is the hash of this server's nonce and the password.
    private void checkPassword(TLRPC.InputCheckPasswordSRP check) throws RpcException {
        if (!data.optBoolean("has_password")) {
            return;
        }
        if (check == null || check instanceof TLRPC.TL_inputCheckPasswordEmpty) {
            throw new RpcException(400, "PASSWORD_MISSING");
        }
        if (check.srp_id != srpId) {
            throw new RpcException(400, "SRP_ID_INVALID");
        }
        try {
            // The proof accepted here is the SHA-256 of srpB followed by the password's UTF-8
            // bytes, unlike the Telegram server, which checks an SRP proof built from the
            // password's salted hash and both sides' public values.
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(srpB);
            if (!java.util.Arrays.equals(digest.digest(data.optString("password").getBytes(StandardCharsets.UTF_8)), check.M1)) {
                throw new RpcException(400, "PASSWORD_HASH_INVALID");
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Keeps the card's stickers in the data, so the card shows them wherever it is loaded.
    private TL_wallet.card setCardStickers(TL_wallet.setCardStickers req) {
        JSONObject wallet = data.optJSONObject("wallet");
        try {
            JSONArray stickers = new JSONArray();
            for (TL_wallet.inputWalletCardSticker input : req.stickers) {
                TL_stories.MediaAreaCoordinates c = input.coordinates;
                stickers.put(new JSONObject().put("nft_address", input.nft_address)
                        .put("x", c.x).put("y", c.y).put("w", c.w).put("h", c.h).put("rotation", c.rotation));
            }
            wallet.put("stickers", stickers);
            wallet.put("bg_nft", req.bg_nft_address);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return walletCard();
    }

    // The TON API calls the server relays. Only the DNS record lookup has data here.
    private TL_toncenter.apiResponse tonApi(TL_toncenter.performApiRequest req) throws RpcException {
        if (!"/api/v3/dns/records".equals(req.endpoint)) {
            throw new RpcException(400, "TONCENTER_ENDPOINT_INVALID");
        }
        Map<String, String> query = new HashMap<>();
        for (String part : (req.query == null ? "" : req.query).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                query.put(part.substring(0, eq), android.net.Uri.decode(part.substring(eq + 1)));
            }
        }
        String domain = query.get("domain");
        int limit = 100;
        try {
            limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        } catch (NumberFormatException ignore) {
        }
        JSONArray records = new JSONArray();
        JSONArray list = data.optJSONArray("ton_dns");
        for (int i = 0; list != null && i < list.length() && records.length() < limit; i++) {
            JSONObject o = list.optJSONObject(i);
            if (domain == null || domain.equals(o.optString("domain"))) {
                records.put(o);
            }
        }
        TL_toncenter.apiResponse result = new TL_toncenter.apiResponse();
        result.response = new TLRPC.TL_dataJSON();
        try {
            result.response.data = new JSONObject().put("records", records).toString();
        } catch (org.json.JSONException e) {
            throw new RpcException(500, "INTERNAL");
        }
        return result;
    }
}
