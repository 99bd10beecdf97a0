/*
 * Turns a stored messages filter into its list item, with a localized title.
 */
package com.dalsaLix.mapper.messages_filter

import com.dalsaLix.model.messages_filter.MessagesFilterItem
import com.dalsaLix.storage.domain.model.messages_filter.MessagesFilter
import com.dalsaLix.storage.domain.utils.system.ResourceManager

/**
 * A shown premium badge forces the item off, whatever the stored enabled flag says.
 */
fun MessagesFilter.mapToUi(resourceManager: ResourceManager, showPremiumBadge: Boolean) =
    MessagesFilterItem(
        id,
        getTitle(resourceManager),
        isEnabled && !showPremiumBadge,
        isCustom,
        creationTime
    )
