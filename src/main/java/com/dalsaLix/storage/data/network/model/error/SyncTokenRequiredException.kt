/*
 * Unchecked exception whose message is non-null and also passed to the RuntimeException
 * constructor.
 */
package com.dalsaLix.storage.data.network.model.error

class SyncTokenRequiredException(override val message: String) : RuntimeException(message)
