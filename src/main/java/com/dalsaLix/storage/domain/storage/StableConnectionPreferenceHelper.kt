/*
 * Declares stored stable-connection state: enable flags, first-help progress, timestamps, and JSON
 * strings for hints, network verdicts and tunnel usage. Values are read through val properties and
 * written through set methods. Some are nullable Booleans, where null is a third state distinct
 * from true and false. Not every pair matches: lastEnabledTime has no setter, setAutoApplied has
 * no property, and the legacy proxy signatures can only be cleared.
 */
package com.dalsaLix.storage.domain.storage

interface StableConnectionPreferenceHelper : BasePreferenceHelper {
	val isEnabled: Boolean

	val isManuallyEnabled: Boolean?

	val isSaveTrafficEnabled: Boolean?

	val isFirstHelpEligible: Boolean

	val isFirstHelpPending: Boolean

	val isFirstHelpShown: Boolean

	val manualDisableTime: Long

	val backgroundConnectedSince: Long

	val lastEnabledTime: Long

	val isDebugForced: Boolean

	val isDirectFirstMigrated: Boolean

	val connectionHintStateJson: String?

	val networkVerdictsJson: String?

	val tunnelUsageJson: String?

	val legacyManagedProxySignatures: Set<String>?

	// ==============================================================================================================

	fun setAutoApplied(value: Boolean)

	fun setEnabled(value: Boolean)

	fun setManuallyEnabled(value: Boolean?)

	fun setSaveTrafficEnabled(value: Boolean?)

	fun setFirstHelpEligible(value: Boolean)

	fun setFirstHelpPending(value: Boolean)

	fun setFirstHelpShown(value: Boolean)

	fun setManualDisableTime(value: Long)

	fun setBackgroundConnectedSince(value: Long)

	fun setDebugForced(value: Boolean)

	fun setDirectFirstMigrated(value: Boolean)

	fun setConnectionHintStateJson(value: String?)

	fun setNetworkVerdictsJson(value: String?)

	fun setTunnelUsageJson(value: String?)

	fun clearLegacyManagedProxies()
}
