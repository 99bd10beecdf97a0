package com.dalsaLix.navigation.common.configuration

import com.dalsaLix.model.common.NavigationTab

/**
 * What a router starts with: the hosting screen and its tabs.
 */
class NavigationConfiguration(
    val fragment: NavigationViewConfiguration,
    val tabs: MutableList<out NavigationTab>
)
