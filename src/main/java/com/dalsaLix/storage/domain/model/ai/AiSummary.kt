/*
 * Carries summary text with the credits it cost; isRemote is true unless set otherwise.
 */
package com.dalsaLix.storage.domain.model.ai

class AiSummary(val message: String, val creditsSpent: Float, val isRemote: Boolean = true)
