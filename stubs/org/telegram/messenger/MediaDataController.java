// Stand-in for the messenger core's MediaDataController: the account's hints (top peers), sticker sets, premium
// promo and reactions settings, and the conversion between text spans and message entities (see README).
package org.telegram.messenger;

import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiSpan;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.URLSpanReplacement;
import org.telegram.ui.Components.URLSpanUserMention;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Keeps one instance per account with hints, sticker sets, premium promo and reaction settings,
 * and turns text spans and markdown into message entities; several parts do less than the real
 * class, as noted where they do.
 */
public class MediaDataController {

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_MASK = 1;
    public static final int TYPE_FAVE = 2;
    public static final int TYPE_FEATURED = 3;
    public static final int TYPE_EMOJI = 4;
    public static final int TYPE_EMOJIPACKS = 5;

    private static final MediaDataController[] Instance = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public final ArrayList<TLRPC.TL_topPeer> hints = new ArrayList<>();
    /** The bots with a main app that the user talks to, newest first (the recent mini apps). */
    public final ArrayList<TLRPC.TL_topPeer> webapps = new ArrayList<>();
    public boolean loaded;
    private TLRPC.TL_help_premiumPromo premiumPromo;
    private final HashMap<String, TLRPC.TL_messages_stickerSet> stickerSetsByName = new HashMap<>();
    /**
     * Nothing in this stub adds to these lists, so getStickerSets always gives empty lists; the
     * real class fills them as it loads the user's sticker sets.
     */
    private final ArrayList<TLRPC.TL_messages_stickerSet>[] stickerSets = new ArrayList[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    public static MediaDataController getInstance(int num) {
        MediaDataController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (MediaDataController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new MediaDataController(num);
                }
            }
        }
        return localInstance;
    }

    public MediaDataController(int num) {
        currentAccount = num;
    }

    // ---- hints ----

    private SharedPreferences preferences() {
        return MessagesController.getMainSettings(currentAccount);
    }

    // The people the user talks to most: the users of the recent dialogs, newest first, less the removed ones;
    // and the bots whose apps the user opened, the last opened first (the recent mini apps), less the removed ones.
    public void loadHints(boolean cache) {
        // Hints are built here from local dialogs and saved settings, and cache is ignored; the
        // real class asks the server for the top peers.
        MessagesController controller = MessagesController.getInstance(currentAccount);
        String removed = preferences().getString("hints_removed", "");
        String removedWebapps = preferences().getString("webapps_removed", "");
        boolean suggest = UserConfig.getInstance(currentAccount).suggestContacts;
        hints.clear();
        webapps.clear();
        ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>(controller.dialogsUsersOnly);
        Collections.sort(dialogs, (a, b) -> Integer.compare(b.last_message_date, a.last_message_date));
        for (TLRPC.Dialog dialog : dialogs) {
            TLRPC.User user = controller.getUser(dialog.id);
            if (user == null || user.self) {
                continue;
            }
            if (user.bot) {
                continue;
            } else if (suggest && hints.size() < 20 && !removed.contains("," + dialog.id + ",")) {
                hints.add(topPeer(user, dialog));
            }
        }
        String[] opened = preferences().getString("webapps_opened", ",").split(",");
        for (int a = 1; a < opened.length; a++) {
            TLRPC.User bot = controller.getUser(Long.parseLong(opened[a]));
            if (bot != null && !removedWebapps.contains("," + opened[a] + ",")) {
                TLRPC.TL_topPeer peer = new TLRPC.TL_topPeer();
                peer.peer = new TLRPC.TL_peerUser();
                peer.peer.user_id = bot.id;
                peer.rating = opened.length - a;
                webapps.add(peer);
            }
        }
        loaded = true;
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.reloadHints));
    }

    private static TLRPC.TL_topPeer topPeer(TLRPC.User user, TLRPC.Dialog dialog) {
        TLRPC.TL_topPeer peer = new TLRPC.TL_topPeer();
        peer.peer = new TLRPC.TL_peerUser();
        peer.peer.user_id = user.id;
        peer.rating = dialog.last_message_date;
        return peer;
    }

    /** The bot's app was opened: it heads the recent mini apps, back on them if it had been taken off. */
    public void addWebapp(long botId) {
        String opened = preferences().getString("webapps_opened", ",").replace("," + botId + ",", ",");
        String removed = preferences().getString("webapps_removed", ",").replace("," + botId + ",", ",");
        preferences().edit().putString("webapps_opened", "," + botId + opened).putString("webapps_removed", removed).apply();
    }

    /** Takes the bot off the recent mini apps, until its app is opened again. */
    public void removeWebapp(long botId) {
        for (int a = 0; a < webapps.size(); a++) {
            if (webapps.get(a).peer.user_id == botId) {
                webapps.remove(a);
                break;
            }
        }
        String removed = preferences().getString("webapps_removed", ",");
        if (!removed.contains("," + botId + ",")) {
            preferences().edit().putString("webapps_removed", removed + botId + ",").apply();
        }
    }

    public void removePeer(long did) {
        for (int a = 0; a < hints.size(); a++) {
            if (DialogObject.getPeerDialogId(hints.get(a).peer) == did) {
                hints.remove(a);
                break;
            }
        }
        String removed = preferences().getString("hints_removed", ",");
        if (!removed.contains("," + did + ",")) {
            preferences().edit().putString("hints_removed", removed + did + ",").apply();
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.reloadHints);
    }

    public void clearTopPeers() {
        hints.clear();
        preferences().edit().remove("hints_removed").apply();
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.reloadHints);
    }

    // ---- reactions ----

    // The available reactions by their emoticon; the messenger server stand-in serves none, so it stays empty.
    public final HashMap<String, TLRPC.TL_availableReaction> reactionsMap = new HashMap<>();

    public String getDoubleTapReaction() {
        return preferences().getString("reactions_double_tap", "\uD83D\uDC4D");
    }

    public void setDoubleTapReaction(String reaction) {
        preferences().edit().putString("reactions_double_tap", reaction).apply();
    }

    // ---- stickers ----

    public ArrayList<TLRPC.TL_messages_stickerSet> getStickerSets(int type) {
        return type >= 0 && type < stickerSets.length ? stickerSets[type] : new ArrayList<>();
    }

    // The set if it is known; else, unless only the cache is asked, it is fetched by its short name and kept
    // (null when the server has no such set).
    public TLRPC.TL_messages_stickerSet getStickerSet(TLRPC.InputStickerSet inputStickerSet, Integer hash, boolean cacheOnly, boolean fromCache, Utilities.Callback<TLRPC.TL_messages_stickerSet> onResponse) {
        // Only sets named by short_name are found or fetched here, and hash and fromCache are
        // ignored; the real class also finds sets given by id.
        TLRPC.TL_messages_stickerSet set = inputStickerSet == null || inputStickerSet.short_name == null ? null : stickerSetsByName.get(inputStickerSet.short_name.toLowerCase());
        if (set == null && !cacheOnly && inputStickerSet != null && inputStickerSet.short_name != null) {
            TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
            req.stickerset = inputStickerSet;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                TLRPC.TL_messages_stickerSet loaded = response instanceof TLRPC.TL_messages_stickerSet ? (TLRPC.TL_messages_stickerSet) response : null;
                if (loaded != null) {
                    stickerSetsByName.put(loaded.set.short_name.toLowerCase(), loaded);
                }
                if (onResponse != null) {
                    onResponse.run(loaded);
                }
            }));
            return null;
        }
        if (onResponse != null) {
            AndroidUtilities.runOnUIThread(() -> onResponse.run(set));
        }
        return set;
    }

    /**
     * Empty in this stub; the real class loads the premium preview stickers here.
     */
    public void preloadPremiumPreviewStickers() {
    }

    // ---- premium promo ----

    public TLRPC.TL_help_premiumPromo getPremiumPromo() {
        return premiumPromo;
    }

    // The promo (feature videos) comes from the server; the messenger server stand-in has none to give.
    public void loadPremiumPromo(boolean cache) {
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.premiumPromoUpdated);
    }

    public void checkPremiumPromo() {
        if (premiumPromo == null) {
            loadPremiumPromo(false);
        }
    }

    // ---- text styles and entities ----

    static int styleFlagsOf(TLRPC.MessageEntity entity) {
        if (entity instanceof TLRPC.TL_messageEntityBold) {
            return TextStyleSpan.FLAG_STYLE_BOLD;
        } else if (entity instanceof TLRPC.TL_messageEntityItalic) {
            return TextStyleSpan.FLAG_STYLE_ITALIC;
        } else if (entity instanceof TLRPC.TL_messageEntityCode || entity instanceof TLRPC.TL_messageEntityPre) {
            return TextStyleSpan.FLAG_STYLE_MONO;
        } else if (entity instanceof TLRPC.TL_messageEntityStrike) {
            return TextStyleSpan.FLAG_STYLE_STRIKE;
        } else if (entity instanceof TLRPC.TL_messageEntityUnderline) {
            return TextStyleSpan.FLAG_STYLE_UNDERLINE;
        } else if (entity instanceof TLRPC.TL_messageEntitySpoiler) {
            return TextStyleSpan.FLAG_STYLE_SPOILER;
        }
        return 0;
    }

    // Style spans for the styling entities (bold, italic, mono, strike, underline, spoiler).
    public static void addTextStyleRuns(ArrayList<TLRPC.MessageEntity> entities, CharSequence text, Spannable spannable) {
        if (entities == null || spannable == null) {
            return;
        }
        for (TLRPC.MessageEntity entity : entities) {
            int flags = styleFlagsOf(entity);
            int start = Math.max(0, entity.offset);
            int end = Math.min(spannable.length(), entity.offset + entity.length);
            if (flags != 0 && start < end) {
                spannable.setSpan(new TextStyleSpan(new TextStyleSpan.TextStyleRun(flags)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    // Sets span over [start, end), or clears the style there when span is null. Style spans that reach
    // into the range keep only their parts outside it, unless allowIntersection.
    public static void addStyleToText(TextStyleSpan span, int start, int end, Spannable editable, boolean allowIntersection) {
        if (editable == null || start >= end) {
            return;
        }
        if (!allowIntersection || span == null) {
            for (TextStyleSpan old : editable.getSpans(start, end, TextStyleSpan.class)) {
                int oldStart = editable.getSpanStart(old);
                int oldEnd = editable.getSpanEnd(old);
                editable.removeSpan(old);
                if (oldStart < start) {
                    editable.setSpan(new TextStyleSpan(new TextStyleSpan.TextStyleRun(old.getStyleFlags())), oldStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (oldEnd > end) {
                    editable.setSpan(new TextStyleSpan(new TextStyleSpan.TextStyleRun(old.getStyleFlags())), end, oldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (span != null) {
            editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static TLRPC.MessageEntity entity(TLRPC.MessageEntity entity, int offset, int length) {
        entity.offset = offset;
        entity.length = length;
        return entity;
    }

    // The entities of message[0]: its spans, then markdown (```pre```, `code`, **bold**, __italic__,
    // ~~strike~~, ||spoiler||), whose marks are taken out of message[0].
    public ArrayList<TLRPC.MessageEntity> getEntities(CharSequence[] message, boolean allowStrike) {
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        if (message == null || message[0] == null) {
            return entities;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(message[0]);
        // Triple backticks become a mono span and so a code entity in this stub, whereas the real
        // class makes a pre entity for them.
        String[][] marks = {{"```", null}, {"`", null}, {"**", "b"}, {"__", "i"}, {"~~", "s"}, {"||", "p"}};
        for (String[] mark : marks) {
            if ("s".equals(mark[1]) && !allowStrike) {
                continue;
            }
            int from = 0;
            while (true) {
                int start = text.toString().indexOf(mark[0], from);
                if (start < 0) {
                    break;
                }
                int end = text.toString().indexOf(mark[0], start + mark[0].length());
                if (end < 0 || end == start + mark[0].length()) {
                    break;
                }
                text.delete(end, end + mark[0].length());
                text.delete(start, start + mark[0].length());
                int length = end - start - mark[0].length();
                int flags = mark[1] == null ? TextStyleSpan.FLAG_STYLE_MONO
                        : mark[1].equals("b") ? TextStyleSpan.FLAG_STYLE_BOLD
                        : mark[1].equals("i") ? TextStyleSpan.FLAG_STYLE_ITALIC
                        : mark[1].equals("s") ? TextStyleSpan.FLAG_STYLE_STRIKE : TextStyleSpan.FLAG_STYLE_SPOILER;
                text.setSpan(new TextStyleSpan(new TextStyleSpan.TextStyleRun(flags)), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = start + length;
            }
        }
        for (TextStyleSpan span : text.getSpans(0, text.length(), TextStyleSpan.class)) {
            int start = text.getSpanStart(span);
            int length = text.getSpanEnd(span) - start;
            int flags = span.getStyleFlags();
            if ((flags & TextStyleSpan.FLAG_STYLE_BOLD) != 0) entities.add(entity(new TLRPC.TL_messageEntityBold(), start, length));
            if ((flags & TextStyleSpan.FLAG_STYLE_ITALIC) != 0) entities.add(entity(new TLRPC.TL_messageEntityItalic(), start, length));
            if ((flags & TextStyleSpan.FLAG_STYLE_MONO) != 0) entities.add(entity(new TLRPC.TL_messageEntityCode(), start, length));
            if ((flags & TextStyleSpan.FLAG_STYLE_STRIKE) != 0 && allowStrike) entities.add(entity(new TLRPC.TL_messageEntityStrike(), start, length));
            if ((flags & TextStyleSpan.FLAG_STYLE_UNDERLINE) != 0) entities.add(entity(new TLRPC.TL_messageEntityUnderline(), start, length));
            if ((flags & TextStyleSpan.FLAG_STYLE_SPOILER) != 0) entities.add(entity(new TLRPC.TL_messageEntitySpoiler(), start, length));
        }
        for (URLSpanReplacement span : text.getSpans(0, text.length(), URLSpanReplacement.class)) {
            TLRPC.MessageEntity e = entity(new TLRPC.TL_messageEntityTextUrl(), text.getSpanStart(span), text.getSpanEnd(span) - text.getSpanStart(span));
            e.url = span.getURL();
            entities.add(e);
        }
        for (URLSpanUserMention span : text.getSpans(0, text.length(), URLSpanUserMention.class)) {
            TLRPC.MessageEntity e = entity(new TLRPC.TL_messageEntityMentionName(), text.getSpanStart(span), text.getSpanEnd(span) - text.getSpanStart(span));
            e.user_id = Utilities.parseLong(span.getURL());
            entities.add(e);
        }
        for (AnimatedEmojiSpan span : text.getSpans(0, text.length(), AnimatedEmojiSpan.class)) {
            TLRPC.MessageEntity e = entity(new TLRPC.TL_messageEntityCustomEmoji(), text.getSpanStart(span), text.getSpanEnd(span) - text.getSpanStart(span));
            e.document_id = span.documentId;
            entities.add(e);
        }
        for (QuoteSpan span : text.getSpans(0, text.length(), QuoteSpan.class)) {
            TLRPC.MessageEntity e = entity(new TLRPC.TL_messageEntityBlockquote(), text.getSpanStart(span), text.getSpanEnd(span) - text.getSpanStart(span));
            e.collapsed = span.collapsed;
            entities.add(e);
        }
        message[0] = text;
        return entities;
    }
}
