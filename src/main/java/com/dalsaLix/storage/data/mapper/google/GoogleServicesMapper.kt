/*
 * Maps image recognition responses to domain values: the found text, or one model per recognized
 * object with its confidence.
 */
package com.dalsaLix.storage.data.mapper.google

import com.dalsaLix.storage.data.network.model.response.google.ImageToObjectsResponse
import com.dalsaLix.storage.data.network.model.response.google.ImageToTextResponse
import com.dalsaLix.storage.domain.model.google.RecognizedImageModel
import kotlin.math.roundToInt

fun ImageToTextResponse.toDomain(): String = foundText

fun ImageToObjectsResponse.toDomain(): List<RecognizedImageModel> =
    recognizedObjects.map {
        RecognizedImageModel(
            recognizedObject = it.recognizedObject,
            confidence = it.score.scoreToPercent()
        )
    }

/**
 * A score of 0.876 becomes 87.6 and rounds to 88, so confidence is a whole percent.
 */
private fun Double.scoreToPercent() = (this * 100).roundToInt()
