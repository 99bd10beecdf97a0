/*
 * Lists the reasons a placement's show decision stopped, each with a raw name for reports and
 * whether it is reported.
 */
package com.dalsaLix.manager.ads.reach

/**
 * Why a placement's show decision ended where it did.
 */
enum class AdSlotGate(val rawName: String, val isReported: Boolean = true) {
    /**
     * The only entry not reported; the others default to reported.
     */
    PLACEMENT_DISABLED("placement_disabled", isReported = false),
    FIRST_DELAY("first_delay"),
    NOT_FIRST_TAB("not_first_tab"),
    TOPIC_SELECTED("topic_selected"),
    DIALOGS_NOT_LOADED("dialogs_not_loaded"),
    FROZEN("frozen"),
    NOT_DEFAULT_TYPE("not_default_type"),
    MULTI_SELECT("multi_select"),
    OVERRIDDEN_LIST("overridden_list"),
    TOO_FEW_DIALOGS("too_few_dialogs"),
    AD_CLOSED("ad_closed"),
}
