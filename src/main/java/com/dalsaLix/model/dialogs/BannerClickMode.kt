/*
 * Two modes a banner reports for its click: hide first, or stay visible.
 */
package com.dalsaLix.model.dialogs

enum class BannerClickMode {
    HIDE_BEFORE_ACTION,
    KEEP_VISIBLE_ON_ACTION
}
