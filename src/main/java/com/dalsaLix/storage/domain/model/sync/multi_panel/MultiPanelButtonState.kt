package com.dalsaLix.storage.domain.model.sync.multi_panel

/** Whether one button of the multi panel is shown. */
data class MultiPanelButtonState(val buttonType: String, val isEnabled: Boolean)
