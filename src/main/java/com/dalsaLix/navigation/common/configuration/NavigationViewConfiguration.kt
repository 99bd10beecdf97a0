package com.dalsaLix.navigation.common.configuration

import android.view.ViewGroup
import org.telegram.ui.ActionBar.BaseFragment

/**
 * The screen that hosts tab pages: the fragment that the pages run in, and the container of their
 * views when they have one of their own.
 */
interface NavigationViewConfiguration {
    fun getFragmentContainer(): ViewGroup?
    fun getParentFragment(): BaseFragment
}
