/*
 * Rx Action run when a mini app deletion completes; it does nothing.
 */
package com.dalsaLix.ui.mini_apps.recent

import io.reactivex.functions.Action

class DeleteMiniAppCompleteAction : Action {
    override fun run() {
    }
}
