/*
 * Exposes a Kotlin lambda as an RxJava Function from Any? to Any?.
 */
package com.dalsaLix.storage.data.utils.extentions

import io.reactivex.functions.Function

class FunctionAdapter(private val function: (Any?) -> Any?) : Function<Any?, Any?> {

    override fun apply(t: Any): Any? {
        return function(t)
    }
}
