// Stand-in for the messenger core's TL_wallet: the wallet card with its gift stickers, collectibles,
// TON Connect sessions, transaction lookups and the account's wallet with its transfers (see README).
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class TL_wallet {

    public static class nftItem extends TLObject {
        public String address;
        public String name;
        public TL_stars.StarGift gift;
    }

    /** The account's collectibles. */
    public static class getCollectibles extends TLMethod<collectibles> {
    }

    public static class collectibles extends TLObject {
        public ArrayList<nftItem> collectibles = new ArrayList<>();
    }

    /** Hands a collectible to another address; needs the account's 2FA password when it has one. */
    public static class transferCollectible extends TLMethod<walletTransaction> {
        public String nft_address;
        public String to_address;
        public TLRPC.InputCheckPasswordSRP password;
        public long fee;
    }

    public static class cardSticker extends TLObject {
        public nftItem nft;
        public TL_stories.MediaAreaCoordinates coordinates;
    }

    public static class card extends TLObject {
        public int flags;
        public String address;
        public long balance;
        public ArrayList<cardSticker> stickers = new ArrayList<>();
        public nftItem bg_nft_item;
    }

    /** The account's wallet: its address (none without a wallet) and balance. */
    public static class getWallet extends TLMethod<card> {
    }

    /** Makes the wallet of this address the account's wallet, in place of the one it had. */
    public static class setWallet extends TLMethod<card> {
        public String address;
    }

    /** Sends grams from the account's wallet; the answer is the wallet after it. */
    public static class sendGrams extends TLMethod<card> {
        public String to_address;
        public long amount;
        public long fee;
        public String comment;
    }

    public static class inputWalletCardSticker extends TLObject {
        public String nft_address;
        public TL_stories.MediaAreaCoordinates coordinates;
    }

    public static class setCardStickers extends TLMethod<card> {
        public int flags;
        public ArrayList<inputWalletCardSticker> stickers = new ArrayList<>();
        public String bg_nft_address;
    }

    public static class tonConnectManifest extends TLObject {
        public String url;
        public String name;
        public TLRPC.TL_webDocument icon;
    }

    public static class tonConnectSession extends TLObject {
        public String id;
        public int date;
        public tonConnectManifest manifest;
    }

    public static class tonConnectSessions extends TLObject {
        public ArrayList<tonConnectSession> sessions = new ArrayList<>();
    }

    /** The account's connected apps. */
    public static class getTonConnectSessions extends TLMethod<tonConnectSessions> {
    }

    public static class disconnectTonConnectSession extends TLMethod<TLRPC.Bool> {
        public String id;
    }

    public static class WalletTransactionPeer extends TLObject {
        public long user_id;
        public String address;
    }

    public static class walletTransactionPeerUser extends WalletTransactionPeer {
    }

    public static class walletTransaction extends TLObject {
        public String msg_hash;
        public String hash;
        public long amount;
        public long fee;
        public int date;
        public String comment;
        public boolean out;
        public WalletTransactionPeer peer;
    }

    public static class walletTransactions extends TLObject {
        public ArrayList<walletTransaction> transactions = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
    }

    public static class getTransactionsByMsgHash extends TLMethod<walletTransactions> {
        public ArrayList<String> msg_hash = new ArrayList<>();
    }
}
