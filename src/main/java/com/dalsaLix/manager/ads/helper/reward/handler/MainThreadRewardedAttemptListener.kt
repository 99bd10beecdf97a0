/*
 * Wraps another RewardedAttemptListener so that each callback reaches it through a thread check.
 * Every callback first compares the current Looper with the main Looper. On a match, it calls the
 * delegate directly in the same stack. Otherwise, it hands the same call to runOnUI. The delegate
 * is the only listener this class forwards to.
 */
package com.dalsaLix.manager.ads.helper.reward.handler

import android.os.Looper
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.manager.ads.AdRevenueInfo

/**
 * The delegate receives exactly the arguments passed here. Nothing is filtered, merged or
 * reordered by this wrapper.
 */
class MainThreadRewardedAttemptListener(private val delegate: RewardedAttemptListener):RewardedAttemptListener {
    override fun onLoaded() {
        // A direct call on the main thread keeps the delegate's side effects visible to the caller
        // as soon as this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onLoaded()
        } else {
            // The lambda captures the method's arguments at call time, so a later change in the
            // caller's variables does not change what the delegate receives.
            runOnUI {
                delegate.onLoaded()
            }
        }
    }

    override fun onLoadFailed(errorCode: Int?, message: String?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onLoadFailed(errorCode, message)
        } else {
            runOnUI {
                delegate.onLoadFailed(errorCode, message)
            }
        }
    }

    override fun onShown() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onShown()
        } else {
            runOnUI {
                delegate.onShown()
            }
        }
    }

    override fun onShowFailed(errorCode: Int?, message: String?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onShowFailed(errorCode, message)
        } else {
            runOnUI {
                delegate.onShowFailed(errorCode, message)
            }
        }
    }

    override fun onSdkInitFailed(error: String?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onSdkInitFailed(error)
        } else {
            runOnUI {
                delegate.onSdkInitFailed(error)
            }
        }
    }

    override fun onClicked() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onClicked()
        } else {
            runOnUI {
                delegate.onClicked()
            }
        }
    }

    override fun onRewardSignal() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onRewardSignal()
        } else {
            runOnUI {
                delegate.onRewardSignal()
            }
        }
    }

    override fun onViewed(adSource: String?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onViewed(adSource)
        } else {
            runOnUI {
                delegate.onViewed(adSource)
            }
        }
    }

    override fun onDismissed() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onDismissed()
        } else {
            runOnUI {
                delegate.onDismissed()
            }
        }
    }

    /**
     * The interface gives onRevenuePaid an empty default body. Without this override, revenue
     * would stop here and never reach a delegate that implements it.
     */
    override fun onRevenuePaid(revenue: AdRevenueInfo) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delegate.onRevenuePaid(revenue)
        } else {
            runOnUI {
                delegate.onRevenuePaid(revenue)
            }
        }
    }
}
