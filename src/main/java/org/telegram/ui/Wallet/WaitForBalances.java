/*
 * Runs whenDone once the wallet's state is loaded and no previous wallet is still loading, or as
 * soon as run() is called directly. On each walletUpdate notification it re-checks these
 * conditions. When it finishes, it removes itself as a walletUpdate observer and cancels any
 * posted run of itself.
 */
package org.telegram.ui.Wallet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;

class WaitForBalances implements Runnable, NotificationCenter.NotificationCenterDelegate {
    final NotificationCenter notifications;
    final Runnable whenDone;
    final GramWallet wallet;
    private boolean finished;
    WaitForBalances(NotificationCenter notifications, Runnable whenDone, GramWallet wallet) {
        this.notifications = notifications;
        this.whenDone = whenDone;
        this.wallet = wallet;
    }

    @Override
    public void run() {
        // The finished flag makes whenDone run at most once, whether run() comes first from a
        // direct or posted run or from check().
        if (finished) {
            return;
        }
        finished = true;
        AndroidUtilities.cancelRunOnUIThread(this);
        notifications.removeObserver(this, NotificationCenter.walletUpdate);
        whenDone.run();
    }

    final void check() {
        // A null state or any previous wallet still loading defers completion until a later
        // walletUpdate.
        if (finished || wallet.state == null) {
            return;
        }
        for (GramWallet.PreviousWallet old : wallet.previousWallets) {
            if (old.loading) {
                return;
            }
        }
        run();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate) {
            check();
        }
    }
}
