// Stand-in for the messenger core's Emoji: the core draws emoji from its own images; here the system's emoji
// font draws them, so text is returned as it is. Finds emoji in text and keeps the recent ones (see README).
package org.telegram.messenger;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * Finds emoji in text by code-point ranges and keeps the recent ones. A run starts at an emoji
 * code point or a keycap digit and takes in any following modifiers, any emoji after a joiner, and
 * a second regional indicator, so a flag pair is one range. Up to 48 recent emoji are kept, newest
 * first, as one comma-joined string under "emojis2". They are loaded at most once and rewritten on
 * each add.
 */
public class Emoji {

    public static final ArrayList<String> recentEmoji = new ArrayList<>();
    private static boolean recentEmojiLoaded;

    static {
        if (ApplicationLoader.applicationContext != null) {
            loadRecentEmoji();
        }
    }

    public static class EmojiSpanRange {
        public int start;
        public int end;
        public CharSequence code;

        public EmojiSpanRange(int start, int end, CharSequence code) {
            this.start = start;
            this.end = end;
            this.code = code;
        }
    }

    public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, boolean createNew) {
        return cs;
    }

    // Emoji restricted to the ones the core can draw; the system font draws them all.
    public static CharSequence replaceWithRestrictedEmoji(CharSequence cs, View view, Runnable update) {
        return cs;
    }

    private static boolean isEmojiCodePoint(int cp) {
        return cp >= 0x1F000 && cp <= 0x1FAFF || cp >= 0x2600 && cp <= 0x27BF || cp >= 0x2300 && cp <= 0x23FF
                || cp >= 0x2B00 && cp <= 0x2BFF || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049
                || cp == 0x2122 || cp == 0x2139 || cp >= 0x2194 && cp <= 0x21AA || cp == 0x3030 || cp == 0x303D
                || cp == 0x3297 || cp == 0x3299 || cp >= 0x2934 && cp <= 0x2935 || cp >= 0x25AA && cp <= 0x25FE;
    }

    // Joiners, variation selectors, skin tones, keycaps and tags continue the emoji before them.
    private static boolean isEmojiModifier(int cp) {
        return cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3 || cp >= 0x1F3FB && cp <= 0x1F3FF
                || cp >= 0xE0020 && cp <= 0xE007F;
    }

    public static ArrayList<EmojiSpanRange> parseEmojis(CharSequence cs) {
        ArrayList<EmojiSpanRange> result = new ArrayList<>();
        if (cs == null) {
            return result;
        }
        int length = cs.length();
        int i = 0;
        while (i < length) {
            int cp = Character.codePointAt(cs, i);
            int next = i + Character.charCount(cp);
            boolean keycap = (cp >= '0' && cp <= '9' || cp == '#' || cp == '*') && next < length
                    && (cs.charAt(next) == 0x20E3 || cs.charAt(next) == 0xFE0F && next + 1 < length && cs.charAt(next + 1) == 0x20E3);
            if (!isEmojiCodePoint(cp) && !keycap) {
                i = next;
                continue;
            }
            int start = i;
            boolean joined = false;
            i = next;
            while (i < length) {
                int c = Character.codePointAt(cs, i);
                if (isEmojiModifier(c)) {
                    joined = c == 0x200D;
                } else if (joined && isEmojiCodePoint(c) || cp >= 0x1F1E6 && cp <= 0x1F1FF && c >= 0x1F1E6 && c <= 0x1F1FF && i - start == 2) {
                    joined = false;
                } else {
                    break;
                }
                i += Character.charCount(c);
            }
            result.add(new EmojiSpanRange(start, i, cs.subSequence(start, i)));
        }
        return result;
    }

    public static void loadRecentEmoji() {
        if (recentEmojiLoaded) {
            return;
        }
        recentEmojiLoaded = true;
        SharedPreferences preferences = MessagesController.getGlobalEmojiSettings();
        String str = preferences.getString("emojis2", "");
        recentEmoji.clear();
        for (String emoji : str.split(",")) {
            if (!emoji.isEmpty()) {
                recentEmoji.add(emoji);
            }
        }
    }

    public static void addRecentEmoji(String code) {
        loadRecentEmoji();
        recentEmoji.remove(code);
        recentEmoji.add(0, code);
        while (recentEmoji.size() > 48) {
            recentEmoji.remove(recentEmoji.size() - 1);
        }
        MessagesController.getGlobalEmojiSettings().edit().putString("emojis2", String.join(",", recentEmoji)).apply();
    }
}
