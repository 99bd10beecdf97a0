/*
 * Pairs each deep-link option with the raw string key it uses.
 */
package com.dalsaLix.model.common.deeplink

enum class DeepLinkOption(val rawName: String){
    USER_ID("user_id"),
    ID("id"),
    SOURCE("source"),
}
