/*
 * Describes one choosable setting as an id, name and icon URL plus default and premium-lock flags,
 * compared by value.
 */
package com.dalsaLix.storage.domain.model.ai.chat

class AiChatSettingsOption(
    val id: String,
    val name: String,
    val iconUrl: String,
    val isDefault: Boolean,
    val isPremiumLocked: Boolean
) {
    /**
     * Two options are equal only when all five fields match, so options that differ only in
     * isDefault or isPremiumLocked are distinct.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiChatSettingsOption) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (iconUrl != other.iconUrl) return false
        if (isDefault != other.isDefault) return false
        if (isPremiumLocked != other.isPremiumLocked) return false

        return true
    }

    /**
     * Starts from the id's hash and folds in each later field as 31 * result plus its hash,
     * matching the fields equals compares.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + iconUrl.hashCode()
        result = 31 * result + isDefault.hashCode()
        result = 31 * result + isPremiumLocked.hashCode()
        return result
    }

    override fun toString(): String {
        return "AiChatSettingsOption(id=$id, name=$name, iconUrl=$iconUrl, isDefault=$isDefault, isPremiumLocked=$isPremiumLocked)"
    }
}
