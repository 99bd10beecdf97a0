package com.dalsaLix.ui.todo.base

import com.dalsaLix.ui.base.mvp.MvpFragment

/**
 * A page of the to-do screen's folder tabs. The root screen hands it its own lifecycle calls, so
 * the page runs inside the root's view.
 */
abstract class BaseToDoTabFragment : MvpFragment()
