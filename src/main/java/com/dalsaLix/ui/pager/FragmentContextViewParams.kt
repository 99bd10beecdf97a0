/*
 * Three flags: enabled, and whether calls and voices are supported.
 */
package com.dalsaLix.ui.pager

data class FragmentContextViewParams(val enabled: Boolean, val supportsCalls: Boolean, val supportsVoices: Boolean)
