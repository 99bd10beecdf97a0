/*
 * Navigation commands that a mini-apps presenter sends to its screen, such as opening a chat,
 * launching a mini app or asking for terms confirmation.
 */
package com.dalsaLix.ui.mini_apps.base

import com.dalsaLix.ui.base.mvp.base.BaseView
import org.telegram.tgnet.TLRPC

interface BaseMiniAppsView : BaseView {
    fun openBot(botId: Long)
    fun openMiniApp(user: TLRPC.User, launchLink: String)
    fun showTosConfirmationDialog(user: TLRPC.User, launchLink: String, isRecent: Boolean)
}
