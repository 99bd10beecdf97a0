/*
 * Abstract FrameLayout base that meets ICustomMvpView by supplying a Moxy MvpDelegate bound to
 * this view, built lazily on first access.
 */
package com.dalsaLix.ui.base.mvp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import moxy.MvpDelegate

abstract class MvpFrameLayout(
    context: Context,
    attributeSet: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attributeSet, defStyleAttr), ICustomMvpView {

    constructor(context: Context) : this(context, null, 0)

    override val mMvpDelegate: MvpDelegate<MvpFrameLayout> by lazy { MvpDelegate(this) }

}
