package com.dalsaLix.model.dialog

/** What an empty list says it lacks. */
enum class EmptyCellType {
    MUSIC_ALBUMS,
    MUSIC_CHANNELS,
    MUSIC_BOTS,
}
