/*
 * Process-wide mutable age and gender, null until set, exposed as statics to Java.
 */
package com.solrivia.mobile

object UserData {
    @JvmStatic
    var age: Int? = null
    @JvmStatic
    var gender: String? = null
}
