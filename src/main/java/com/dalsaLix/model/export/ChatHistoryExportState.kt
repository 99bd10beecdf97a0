/*
 * Stages of an export, from counting and loading to its completed, failed or cancelled outcomes.
 */
package com.dalsaLix.model.export

enum class ChatHistoryExportState {
    COUNT_PASS,
    LOADING,
    WRITING,
    UPLOADING,
    WAITING_FOR_NETWORK,
    COMPLETED,
    FAILED,
    CANCELLED
}
