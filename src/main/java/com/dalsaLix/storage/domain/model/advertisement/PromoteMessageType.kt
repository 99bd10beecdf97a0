/*
 * Kind of promoted message, each constant paired with its lowercase apiValue string.
 */
package com.dalsaLix.storage.domain.model.advertisement

enum class PromoteMessageType(val apiValue: String) {
    POST("post"),
    STORY("story"),
}
