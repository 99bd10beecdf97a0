/*
 * Polls the wallet service for transactions matching one message hash until a subscriber accepts
 * them or stop() is called. Waits between polls grow through DELAYS_MS and then stay at the last
 * value. Each request arms a 30-second timeout, which drops the request and schedules the next
 * poll. All posting and response handling run on the UI thread. A generation counter lets late
 * responses from cancelled or superseded requests be ignored.
 */
package org.telegram.ui.Wallet;

import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_wallet;

public class GramWalletPolling {
    /**
     * Used by schedule(): attempts 0 to 4 wait 500, 1000, 3000, 5000 and 10000 ms, and every later
     * attempt reuses 10000.
     */
    private static final long[] DELAYS_MS = {500L, 1000L, 3000L, 5000L, 10000L};
    public final int currentAccount;
    public final String messageHash;
    private final IGramWalletPollingSubscriber subscriber;
    private boolean running;
    private int attempt;
    private int requestId = -1;
    /**
     * Raised by each new request, by each timeout and by stop(); a response whose captured value
     * no longer matches is discarded.
     */
    private int generation;

    public GramWalletPolling(int currentAccount, String messageHash, IGramWalletPollingSubscriber subscriber) {
        this.currentAccount = currentAccount;
        this.messageHash = messageHash;
        this.subscriber = subscriber;
    }

    public void start() {
        // Calling start() again while running does nothing, and an empty hash never starts.
        // Starting after stop() resets the backoff to the first delay.
        if (running || TextUtils.isEmpty(messageHash)) {
            return;
        }
        running = true;
        attempt = 0;
        schedule();
    }

    public void stop() {
        running = false;
        generation++;
        AndroidUtilities.cancelRunOnUIThread(poll);
        AndroidUtilities.cancelRunOnUIThread(timeout);
        cancelRequest();
    }

    private ConnectionsManager connections() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    private void cancelRequest() {
        if (requestId >= 0) {
            connections().cancelRequest(requestId, true);
            requestId = -1;
        }
    }

    private void schedule() {
        if (!running) {
            return;
        }
        long delay = DELAYS_MS[attempt];
        // Holding attempt at the last index keeps the array read in bounds however long polling
        // runs.
        if (attempt < DELAYS_MS.length - 1) {
            attempt++;
        }
        AndroidUtilities.runOnUIThread(poll, delay);
    }

    private final Runnable timeout = () -> {
        if (!running) {
            return;
        }
        // Bumping the generation before cancelling makes any response from the abandoned request
        // fail the check in the callback.
        generation++;
        cancelRequest();
        schedule();
    };

    private final Runnable poll = this::requestTransactions;

    private void requestTransactions() {
        if (!running) {
            return;
        }
        final int requestGeneration = ++generation;
        var request = new TL_wallet.getTransactionsByMsgHash();
        request.msg_hash.add(messageHash);
        // The timeout is armed before sending and cancelled when a current response arrives.
        AndroidUtilities.runOnUIThread(timeout, 30000L);
        requestId = connections().sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            if (!running || generation != requestGeneration) {
                return;
            }
            requestId = -1;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            FileLog.d("[gram-wallet-polling] account=" + currentAccount
                    + " msg_hash=" + messageHash
                    + " transactions=" + (response == null ? "none" : response.transactions.size())
                    + " errorCode=" + (error != null ? error.code : "none"));
            if (error == null && response != null) {
                // Returning true from the subscriber ends polling; false, or an error, leads to
                // another scheduled poll.
                if (subscriber.onTransactions(response)) {
                    stop();
                    return;
                }
            }
            // Checked again because the subscriber may have called stop() or restarted polling
            // while handling the response.
            if (!running || generation != requestGeneration) {
                return;
            }
            schedule();
        });
    }

    public interface IGramWalletPollingSubscriber {
        boolean onTransactions(TL_wallet.walletTransactions response);
    }
}
