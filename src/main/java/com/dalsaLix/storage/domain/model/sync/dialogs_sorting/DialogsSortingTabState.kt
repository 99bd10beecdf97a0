/*
 * Holds one tab's type, enabled flag, order position and button states keyed by string.
 */
package com.dalsaLix.storage.domain.model.sync.dialogs_sorting

import com.dalsaLix.storage.domain.model.sync.common.FloatingActionButtonState

class DialogsSortingTabState(
    val tabType: String, val isEnabled: Boolean, val order: Int, val buttons: Map<String, FloatingActionButtonState?>
)
