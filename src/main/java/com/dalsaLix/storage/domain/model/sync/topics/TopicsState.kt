/*
 * Bundles three topic-bar flags with a Long-keyed map of TopicState entries, which may themselves
 * be null.
 */
package com.dalsaLix.storage.domain.model.sync.topics

import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState

class TopicsState(
    var isBarEnabled: Boolean? = null,
    var isBarAtBottom: Boolean? = null,
    var shouldShowNoTopicAtFirst: Boolean? = null,
    var topics: Map<Long, TopicState?>? = null
) : IFeatureSyncState {

    /**
     * Any null among the three flags or the map itself makes the state invalid.
     */
    override fun isNotValidState(): Boolean {
        return isBarEnabled == null ||
                isBarAtBottom == null ||
                shouldShowNoTopicAtFirst == null ||
                topics == null
    }

}
