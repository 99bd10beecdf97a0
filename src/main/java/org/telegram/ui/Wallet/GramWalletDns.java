/*
 * Checks and resolves TON DNS domain names to wallet addresses. normalizeDomain lowercases a name
 * and rejects any that does not end in ".ton". resolve sends the name to the toncenter DNS records
 * endpoint through the account's connection. Its response is parsed by parseWalletAddress, and the
 * callback gets either an address or null.
 */
package org.telegram.ui.Wallet;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_toncenter;

abstract class GramWalletDns {
    /**
     * Rejects null or over 126 characters before lowercasing, so "Alice.TON" becomes "alice.ton".
     * A bare "ton" or "a..ton" fails the pattern, which needs one or more dot-separated labels of
     * a-z, 0-9, "_" or "-" before ".ton".
     */
    static String normalizeDomain(String domain) {
        if (domain == null || domain.length() > 126) {
            return null;
        }
        domain = domain.toLowerCase(Locale.ROOT);
        if (!domain.matches("[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*\\.ton")) {
            return null;
        }
        return domain;
    }

    static int resolve(int currentAccount, String domain, Utilities.Callback<String> callback) {
        var request = new TL_toncenter.performApiRequest();
        request.endpoint = "/api/v3/dns/records";
        // Asks for up to two records so that a second match shows up and parseWalletAddress can
        // reject it.
        request.query = "domain=" + Uri.encode(domain) + "&limit=2";
        // The callback runs on the UI thread and receives null on a network error, an empty
        // response or invalid JSON.
        return ConnectionsManager.getInstance(currentAccount).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            String walletAddress = null;
            if (error == null && response != null && response.response != null) {
                try {
                    walletAddress = parseWalletAddress(domain, new JSONObject(response.response.data));
                } catch (JSONException e) {
                    FileLog.e(e);
                }
            }
            callback.run(walletAddress);
        }, MessagesController.getInstance(currentAccount).webFileDatacenterId, 0);
    }

    static String parseWalletAddress(String domain, JSONObject response) {
        try {
            var records = response.optJSONArray("records");
            // Exactly one record is accepted; zero or two records give null.
            if (records == null || records.length() != 1) {
                return null;
            }
            var record = records.getJSONObject(0);
            // The record must name the exact requested domain, so the caller should pass the
            // normalized form.
            if (!domain.equals(record.optString("domain"))) {
                return null;
            }
            var placement = record.optString("dns_wallet", "");
            return WalletEngine2.isValidAddress(placement) ? placement : null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
