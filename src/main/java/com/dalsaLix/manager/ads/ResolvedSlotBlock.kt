package com.dalsaLix.manager.ads

import com.dalsaLix.storage.domain.model.advertisement.AdSlotBlockReason

/**
 * Resolved block state of an ad slot: the block reason and whether the block comes from the
 * show-interval rule.
 */
data class ResolvedSlotBlock(
    val reason: AdSlotBlockReason,
    val isBlockedByShowInterval: Boolean = false,
) {
    /**
     * Only NONE counts as unblocked; isBlockedByShowInterval plays no part here.
     */
    val isBlocked: Boolean get() = reason != AdSlotBlockReason.NONE
}
