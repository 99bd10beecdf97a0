/*
 * Holds one recognized object label with its confidence as an integer.
 */
package com.dalsaLix.storage.domain.model.google

data class RecognizedImageModel(
    val recognizedObject: String,
    val confidence: Int
)
