package org.telegram.ui.Wallet;

import android.util.Base64;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the wallet engine's address helpers. Checks the two address forms the screens
 * take: raw "workchain:64 hex" and the 48-character user-friendly form (flags, workchain,
 * 32-byte hash, CRC16/XMODEM), in base64 or base64url. A wallet's secret is a phrase of 24 words
 * from the standard 2048-word mnemonic list (assets/wallet/english.txt); its address is derived
 * from the phrase's hash (no keys or contracts: the chain can't be had here).
 */
public class WalletEngine2 {

    public static final int MNEMONIC_WORDS = 24;
    private static String[] wordlist;

    /** The mnemonic word list, read once from the app's assets. */
    public static synchronized String[] getMnemonicWordlist() {
        if (wordlist == null) {
            final ArrayList<String> words = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ApplicationLoader.applicationContext.getAssets().open("wallet/english.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) words.add(line.trim());
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
            wordlist = words.toArray(new String[0]);
        }
        return wordlist;
    }

    /** A new wallet's secret: 24 random words of the list. */
    public static String[] generateMnemonic() {
        final String[] list = getMnemonicWordlist();
        final SecureRandom random = new SecureRandom();
        final String[] words = new String[MNEMONIC_WORDS];
        for (int i = 0; i < words.length; i++) words[i] = list[random.nextInt(list.length)];
        return words;
    }

    /** Null when the phrase can open a wallet, else the error: a wrong length or the first word not in the list. */
    public static String checkMnemonic(String[] words) {
        if (words == null || words.length != MNEMONIC_WORDS) return "MNEMONIC_LENGTH_INVALID";
        final java.util.List<String> list = Arrays.asList(getMnemonicWordlist());
        for (String word : words) {
            if (!list.contains(word.trim().toLowerCase(Locale.ROOT))) return "MNEMONIC_WORD_INVALID";
        }
        return null;
    }

    /** The wallet address of a phrase (workchain 0, the phrase's SHA-256 as the account hash), user-friendly. */
    public static String addressFromMnemonic(String[] words) {
        final StringBuilder phrase = new StringBuilder();
        for (String word : words) phrase.append(phrase.length() == 0 ? "" : " ").append(word.trim().toLowerCase(Locale.ROOT));
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest(phrase.toString().getBytes(StandardCharsets.UTF_8));
            final StringBuilder raw = new StringBuilder("0:");
            for (byte b : hash) raw.append(String.format(Locale.US, "%02x", b & 0xFF));
            return toUserFriendlyAddress(raw.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidAddress(String address) {
        return decode(address) != null;
    }

    public static boolean isValidRecipientAddress(String address) {
        return isValidAddress(address);
    }

    /** Any valid form, as the bounceable base64url form; the input when it isn't valid. */
    public static String toUserFriendlyAddress(String address) {
        final byte[] raw = decode(address);
        if (raw == null) return address;
        final byte[] out = new byte[36];
        out[0] = 0x11;
        out[1] = raw[0];
        System.arraycopy(raw, 1, out, 2, 32);
        final int crc = crc16(out, 34);
        out[34] = (byte) (crc >> 8);
        out[35] = (byte) crc;
        return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** "workchain:hex" for any valid form, the input itself otherwise. */
    static String rawAddress(String address) {
        final byte[] raw = decode(address);
        if (raw == null) return address;
        final StringBuilder sb = new StringBuilder().append(raw[0]).append(':');
        for (int i = 1; i < 33; i++) sb.append(String.format(Locale.US, "%02x", raw[i] & 0xFF));
        return sb.toString();
    }

    /** Workchain byte then the 32-byte hash, or null. */
    private static byte[] decode(String address) {
        if (address == null) return null;
        final int colon = address.indexOf(':');
        if (colon > 0) {
            final String hex = address.substring(colon + 1);
            if (hex.length() != 64 || !hex.matches("[0-9a-fA-F]+")) return null;
            final int wc;
            try {
                wc = Integer.parseInt(address.substring(0, colon));
            } catch (NumberFormatException e) {
                return null;
            }
            if (wc != 0 && wc != -1) return null;
            final byte[] raw = new byte[33];
            raw[0] = (byte) wc;
            for (int i = 0; i < 32; i++) raw[i + 1] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            return raw;
        }
        if (address.length() != 48 || !address.matches("[A-Za-z0-9+/_-]+")) return null;
        final byte[] data;
        try {
            data = Base64.decode(address.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data.length != 36) return null;
        final int crc = crc16(data, 34);
        if ((byte) (crc >> 8) != data[34] || (byte) crc != data[35]) return null;
        final int tag = data[0] & 0x7F;
        if (tag != 0x11 && tag != 0x51) return null;
        if (data[1] != 0 && data[1] != -1) return null;
        final byte[] raw = new byte[33];
        System.arraycopy(data, 1, raw, 0, 33);
        return raw;
    }

    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
