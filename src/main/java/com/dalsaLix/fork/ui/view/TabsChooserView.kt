package com.dalsaLix.fork.ui.view

/**
 * A row of tabs above a list; the list slides its content in from the side of the last move
 * (1 = to the right, -1 = to the left).
 */
interface TabsChooserView {
    val lastSelectionDirection: Int
}
