package com.dalsaLix.ui.drawer

/**
 * Identifies a drawer menu item.
 *
 * @property isEnabledByDefault whether the item is enabled out of the box
 * @property isNew marks the item as new
 */
enum class DrawerItemType(
    val isEnabledByDefault: Boolean = true,
    val isNew: Boolean = false,
) {
    AI_CHAT(isNew = true),
    BOOKMARKS(isNew = true),
    WALLET,
    TODO(isNew = true),
    LIME_GAME(isNew = true),
    MINI_APPS(isNew = true),
    MUSIC,
    CONTACTS,
    CALLS,
    CLOUD,
    ALBUMS,
    INVITE_FRIENDS(isNew = true);

    /**
     * This empty companion object lets extension functions be declared on
     * DrawerItemType.Companion.
     */
    companion object
}
