/*
 * Lists the fixed emoji categories offered for Klipy content. Each pairs a custom emoji document
 * id with a display title.
 */
package com.dalsaLix.fork.enums

/**
 * Titles are fixed English text, not string resources, so they do not change with the app
 * language. emojiDocumentId is stored as a Long literal for each category.
 */
enum class KlipyCategoryType(
    val emojiDocumentId: Long,
    val title: String
) {
    LOVE(emojiDocumentId = 5355088357070218139L, title = "Love"),
    APPROVAL(emojiDocumentId = 5357465415310124060L, title = "Approval"),
    DISAPPROVAL(emojiDocumentId = 5357216259962315463L, title = "Disapproval"),
    CHEERS(emojiDocumentId = 5357257143756005264L, title = "Cheers"),
    LAUGHTER(emojiDocumentId = 5354785574760753200L, title = "Laughter"),
    ASTONISHMENT(emojiDocumentId = 5354978715145085779L, title = "Astonishment"),
    SADNESS(emojiDocumentId = 5355181227148059369L, title = "Sadness"),
    ANGER(emojiDocumentId = 5355125405458113381L, title = "Anger"),
    NEUTRAL(emojiDocumentId = 5357252827313874903L, title = "Neutral"),
    DOUBT(emojiDocumentId = 5354848362887653592L, title = "Doubt"),
    SILLY(emojiDocumentId = 5354832952544993830L, title = "Silly")
}
