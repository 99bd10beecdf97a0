package com.dalsaLix.utils.helper.daily_checkin

import io.reactivex.functions.Consumer

/** Adapts a Kotlin function to an RxJava [Consumer]. */
internal class DailyCheckInHelperConsumer(
    private val function: (Any?) -> Unit
) : Consumer<Any?> {
    /**
     * Forwards each emitted value unchanged, null included. The wrapped function does any casting.
     */
    override fun accept(result: Any?) {
        function.invoke(result)
    }
}
