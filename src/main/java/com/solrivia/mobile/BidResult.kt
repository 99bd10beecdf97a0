package com.solrivia.mobile

import java.util.concurrent.atomic.AtomicBoolean

/** The result of a bid: the response to load later, or why there is none. */
sealed class BidResult {
    data class Success(val responseData: ResponseData) : BidResult() {
        internal var onWin: (() -> Unit)? = null
        internal var onLoss: ((winner: String, price: Double) -> Unit)? = null
        private var onExpired: (() -> Unit)? = null

        /** Tells the ad server that this bid won the auction. */
        fun notifyWin() {
            onWin?.invoke()
        }

        /** Tells the ad server that this bid lost to [winner] at [price]. */
        fun notifyLoss(winner: String, price: Double) {
            onLoss?.invoke(winner, price)
        }

        /** Runs [block] when the bid expires before it is loaded. */
        fun setOnExpired(block: () -> Unit) {
            onExpired = block
        }

        internal fun expire() {
            onExpired?.invoke()
        }
    }

    data class Failure(val error: String) : BidResult()
}

/** How long a bid stays loadable. */
object BidTtl {
    const val DEFAULT_SEC = 3600

    /** The response's expiry in seconds, or [DEFAULT_SEC] when it gives none or a non-positive one. */
    fun resolveSec(expSec: Int?): Int = expSec?.takeIf { it > 0 } ?: DEFAULT_SEC
}

/** Hands on the first answer only; later ones are dropped. */
class OneShotAnswer<T>(private val callback: (T) -> Unit) {
    private val answered = AtomicBoolean(false)

    operator fun invoke(value: T) {
        if (answered.compareAndSet(false, true)) callback(value)
    }
}

/** The publisher's load options. */
data class LoadParams(
    /** null: the SDK's test-mode setting decides. */
    val testMode: Boolean? = null,
    val placement: String? = null,
)

/** Whether ads load in test mode. */
interface TestModeHelper {
    fun isTestMode(requested: Boolean?): Boolean
}

/** Test mode as the publisher asks, else off. */
class AndroidTestModeHelper : TestModeHelper {
    override fun isTestMode(requested: Boolean?): Boolean = requested ?: false
}
