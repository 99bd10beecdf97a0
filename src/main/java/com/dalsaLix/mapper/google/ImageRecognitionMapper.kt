package com.dalsaLix.mapper.google

import com.dalsaLix.storage.domain.model.google.RecognizedImageModel

/**
 * mapper for [RecognizedImageModel] to ui.
 *
 * @return formed string with list of recognized objects.
 */
fun List<RecognizedImageModel>.toUi(): String {
    val builder = StringBuilder()

    for (model in this) {
        // Every line, the last included, ends with a space and a newline; an empty list gives an
        // empty string.
        builder.append("${model.toUi()} \n")
    }

    return builder.toString()
}


fun RecognizedImageModel.toUi(): String {
    // Confidence is printed as stored, e.g. "cat 87.5 %".
    return "$recognizedObject ${confidence} %"
}
