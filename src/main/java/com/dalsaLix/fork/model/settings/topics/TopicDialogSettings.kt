/*
 * Entry for one dialog inside a topic, holding only its dialog id.
 */
package com.dalsaLix.fork.model.settings.topics

data class TopicDialogSettings(
    val dialogId: Long
)
