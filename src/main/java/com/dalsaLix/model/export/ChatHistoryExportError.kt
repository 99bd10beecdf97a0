/*
 * Kinds of export failure, each paired with a fixed lowercase string code.
 */
package com.dalsaLix.model.export

enum class ChatHistoryExportError(val code: String) {
    NO_MESSAGES("no_messages"),
    API_ERROR("api_error"),
    WRITE_ERROR("write_error"),
    DELIVERY_ERROR("delivery_error"),
    TIMEOUT("timeout"),
    UNKNOWN("unknown")
}
