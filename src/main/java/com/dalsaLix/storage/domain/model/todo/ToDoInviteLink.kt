package com.dalsaLix.storage.domain.model.todo

/** A link that lets others join a shared to-do folder. */
data class ToDoInviteLink(
    val id: String,
    val url: String,
)
