/*
 * Holds a BaseFragment only weakly, so this source never keeps it alive; fragment turns null once
 * it is collected.
 */
package com.dalsaLix.manager

import java.lang.ref.WeakReference

import org.telegram.ui.ActionBar.BaseFragment

class MessagesControllerNavigationSource private constructor(fragment: BaseFragment) {

    private val fragmentReference = WeakReference(fragment)

    val fragment: BaseFragment?
        get() = fragmentReference.get()

    companion object {

        // A null fragment yields no source at all rather than an empty one.
        fun fromFragment(fragment: BaseFragment?): MessagesControllerNavigationSource? {
            return if (fragment != null) MessagesControllerNavigationSource(fragment) else null
        }
    }
}
