package com.dalsaLix.storage.domain.model.sync.quick_actions

/** A swipe gesture's id as synced ("left", "right" ...). */
typealias SwipeGestureIdJson = String
