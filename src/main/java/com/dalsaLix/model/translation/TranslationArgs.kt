package com.dalsaLix.model.translation

import com.dalsaLix.fork.enums.DialogTranslationType

/** What a translation sheet translates: the text, its direction, and the source language if known. */
data class TranslationArgs(
    val translationType: DialogTranslationType,
    val textToTranslate: String,
    val fromLang: String? = null,
    val dismissOnClose: Boolean = false,
)
