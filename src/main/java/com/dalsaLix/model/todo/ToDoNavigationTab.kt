/*
 * Links a tab id to a to-do folder and page; the constructor casts the page's fragment to
 * MvpFragment and throws if it is another type.
 */
package com.dalsaLix.model.todo

import com.dalsaLix.fork.utils.TabbedFragmentPage
import com.dalsaLix.model.common.NavigationTab
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.ui.base.mvp.MvpFragment

class ToDoNavigationTab(
    override val id: Int,
    val folder: ToDoFolder,
    val page: TabbedFragmentPage
) : NavigationTab(id, page.fragment as MvpFragment)
