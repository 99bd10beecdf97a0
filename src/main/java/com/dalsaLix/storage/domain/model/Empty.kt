package com.dalsaLix.storage.domain.model

/** The data of a successful call that answers nothing. */
object Empty
