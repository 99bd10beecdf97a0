package com.dalsaLix.ui.todo.folder

import org.telegram.ui.Components.Bulletin

/**
 * The folder tab's bulletins: they keep Bulletin's default offsets, at the bottom edge of the tab.
 */
internal class ToDoBulletinDelegate : Bulletin.Delegate
