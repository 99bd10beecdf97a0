package com.dalsaLix.billing.domain.model.premium.error

/**
 * Exception thrown when a store offer is not found.
 */
class StoreOfferNotFoundException : Exception("Store offer not found")
