/*
 * Settings for the topics bar and its topics, which are kept in a map keyed by topic id. The bar
 * flags have plain copy-setters and toggles. Topic and dialog operations copy the map, replace the
 * affected TopicSettings with its own modified copy and return a new instance, so callers must use
 * the returned value. Operations on a topic id that is not in the map change nothing rather than
 * inserting a topic, and the toggles built on the queries inherit that behaviour.
 */
package com.dalsaLix.fork.model.settings.topics

import com.dalsaLix.fork.model.settings.base.ISettings

data class TopicsSettings(
    val isBarEnabled: Boolean,
    val isBarAtBottom: Boolean,
    val shouldShowNoTopicAtFirst: Boolean,
    val topics: Map<Long, TopicSettings>
) : ISettings {

    // ================= BAR PROPERTIES =================

    fun setBarEnabled(newValue: Boolean) = copy(isBarEnabled = newValue)
    fun toggleBarEnabled() = setBarEnabled(!isBarEnabled)
    fun setBarAtBottom(newValue: Boolean) = copy(isBarAtBottom = newValue)
    fun toggleBarAtBottom() = setBarAtBottom(!isBarAtBottom)
    fun setShouldShowNoTopicAtFirst(newValue: Boolean) = copy(shouldShowNoTopicAtFirst = newValue)
    fun toggleShouldShowNoTopicAtFirst() = setShouldShowNoTopicAtFirst(!shouldShowNoTopicAtFirst)

    // ================= TOPIC CRUD OPERATIONS =================
    fun setTopic(topic: TopicSettings): TopicsSettings {
        // Inserts or replaces under topic.topicId, so passing a topic whose id already exists
        // overwrites the stored one.
        return copy(
            topics = topics.toMutableMap().also { map ->
                map[topic.topicId] = topic
            }.toMap()
        )
    }

    fun removeTopic(topicId: Long): TopicsSettings {
        return copy(
            topics = topics.toMutableMap().also { map ->
                map.remove(topicId)
            }.toMap()
        )
    }

    /**
     * Only the ids of the arguments are used, and the orders are read from the stored entries, so
     * stale argument copies still swap correctly. If either id is missing, the map is left
     * unchanged.
     */
    fun swapTopics(
        fromTopic: TopicSettings,
        toTopic: TopicSettings
    ): TopicsSettings {
        val topicsMap = topics.toMutableMap()

        val fromTopicId = fromTopic.topicId
        val toTopicId = toTopic.topicId

        val fromSettings = topicsMap[fromTopicId]
        val toSettings = topicsMap[toTopicId]

        if (fromSettings != null && toSettings != null) {
            val fromOrder = fromSettings.order
            val toOrder = toSettings.order

            topicsMap[fromTopicId] = fromSettings.setOrder(toOrder)
            topicsMap[toTopicId] = toSettings.setOrder(fromOrder)
        }

        return copy(topics = topicsMap.toMap())
    }

    // ================= TOPIC OPERATIONS =================

    fun setTopicHidden(topicId: Long, isHidden: Boolean): TopicsSettings {
        // An unknown topicId leaves the map unchanged.
        return copy(
            topics = topics.toMutableMap().also { map ->
                map[topicId]?.let { topic ->
                    map[topicId] = topic.setHidden(isHidden)
                }
            }.toMap()
        )
    }

    fun addDialog(topicId: Long, dialogId: Long): TopicsSettings {
        return copy(
            topics = topics.toMutableMap().also { map ->
                map[topicId]?.let { topic ->
                    map[topicId] = topic.addDialog(dialogId)
                }
            }.toMap()
        )
    }

    fun removeDialog(topicId: Long, dialogId: Long): TopicsSettings {
        return copy(
            topics = topics.toMutableMap().also { map ->
                map[topicId]?.let { topic ->
                    map[topicId] = topic.removeDialog(dialogId)
                }
            }.toMap()
        )
    }

    fun removeDialogsFromAllTopics(dialogId: Long): TopicsSettings {
        val topicsMap = topics.toMutableMap()

        // Matching topics are found in the original map and updated in the copy; id is the first
        // component of TopicSettings, which is topicId.
        getTopicsWithDialog(dialogId).forEach { topic ->
            val (id,_) = topic
            topicsMap[id]?.let { topic ->
                topicsMap[id] = topic.removeDialog(dialogId)
            }
        }

        return copy(topics = topicsMap.toMap())
    }

    fun toggleTopicHidden(topicId: Long): TopicsSettings {
        // For an unknown id, current is false and setTopicHidden then changes nothing.
        val current = isTopicHidden(topicId)
        return setTopicHidden(topicId, !current)
    }

    fun toggleDialog(topicId: Long, dialogId: Long): TopicsSettings {
        // Removes the dialog when present and adds it when absent; an unknown topicId makes both
        // branches change nothing.
        return if(hasDialog(topicId,dialogId)) removeDialog(topicId,dialogId)
        else addDialog(topicId,dialogId)
    }

    // ================= QUERY METHODS =================

    fun hasTopics(): Boolean {
        return topics.isNotEmpty()
    }

    fun hasDialog(topicId: Long, dialogId: Long): Boolean {
        return getTopic(topicId)?.hasDialog(dialogId) ?: false
    }

    fun isDialogPresentInAnyTopic(dialogId: Long): Boolean {
        if (topics.isEmpty()) return false

        // Because forEach is inline, return true exits the method at the first topic that holds
        // the dialog.
        topics.forEach { (_,topic) ->
            if(topic.hasDialog(dialogId)) return true
        }

        return false
    }

    // ================= GETTERS =================

    fun getTopic(topicId: Long) = topics[topicId]

    fun getTopicsWithDialog(dialogId: Long): List<TopicSettings> {
        val result = mutableListOf<TopicSettings>()
        // The result follows the map's iteration order, not the topics' order field.
        topics.values.forEach { topic ->
            if(topic.hasDialog(dialogId)) result.add(topic)
        }
        return result
    }

    fun getTopicNamesWithDialog(dialogId: Long): List<String> {
        return getTopicsWithDialog(dialogId).map { it.name }
    }
    
    fun getAllTopics(): List<TopicSettings> {
        // Hidden topics, and a no-topic entry if one is stored, are included; equal orders keep
        // map iteration order because sortedBy is stable.
        return topics.values.sortedBy { it.order }
    }

    // ================= HELPERS =================

    private fun isTopicHidden(topicId: Long): Boolean {
        // An unknown id counts as not hidden.
        return getTopic(topicId)?.isHidden ?: false
    }
}
