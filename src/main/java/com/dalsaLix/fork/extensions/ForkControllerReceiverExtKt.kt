/*
 * Lets an account slot number reach its ForkController and the recent dialogs, main tabs and
 * settings tab managers, with their settings. Each call starts from the top-level
 * forkController(this), so it shares the per-slot controller made there on first use.
 */
@file:JvmName("ForkControllerReceiverExtKt")

package com.dalsaLix.fork.extensions

import com.dalsaLix.fork.controller.ForkController
import com.dalsaLix.fork.manager.MainTabsManager
import com.dalsaLix.fork.manager.RecentDialogsManager
import com.dalsaLix.fork.manager.SettingsTabManager
import com.dalsaLix.fork.model.settings.main_tabs.MainTabsSettings
import com.dalsaLix.fork.model.settings.settings_tab.SettingsTabSettings

fun Int.forkController(): ForkController = forkController(this)

fun Int.recentDialogsManager(): RecentDialogsManager = forkController().recentDialogsManager

fun Int.mainTabsManager(): MainTabsManager = forkController().mainTabsManager

fun Int.mainTabsSettings(): MainTabsSettings = mainTabsManager().settings

fun Int.settingsTabManager(): SettingsTabManager = forkController().settingsTabManager

fun Int.settingsTabSettings(): SettingsTabSettings = settingsTabManager().settings
