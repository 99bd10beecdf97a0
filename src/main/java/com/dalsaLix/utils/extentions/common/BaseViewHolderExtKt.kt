/*
 * Extends the adapter library's row holder with chainable setters for themed colours, visibility,
 * typeface, ripples and dp padding. It also wraps plain item providers so that a node adapter can
 * hold them. The wrapper keeps no state of its own: it reads the wrapped provider's view type and
 * layout on each access, copies its own context and adapter into the wrapped provider before each
 * holder is created, and forwards every binding and click call to it.
 */
@file:JvmName("BaseViewHolderExtKt")

package com.dalsaLix.utils.extentions.common

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor

// Chainable forms on an adapter row: each finds the view by id and returns the holder.

fun BaseViewHolder.setThemedTextColor(viewId: Int, colorKey: Int): BaseViewHolder =
    setTextColor(viewId, colorKey.toThemedColor())

fun BaseViewHolder.setThemedBackgroundColor(viewId: Int, colorKey: Int): BaseViewHolder =
    setBackgroundColor(viewId, colorKey.toThemedColor())

/**
 * SRC_IN keeps the image's alpha and replaces its colour, so the whole drawn shape takes the
 * themed colour.
 */
fun BaseViewHolder.setThemedImageColor(viewId: Int, colorKey: Int): BaseViewHolder = apply {
    getView<ImageView>(viewId).colorFilter = PorterDuffColorFilter(colorKey.toThemedColor(), PorterDuff.Mode.SRC_IN)
}

/**
 * The library's setGone hides the view when given true, so the flag is inverted here: false gives
 * GONE and true gives VISIBLE.
 */
fun BaseViewHolder.setVisibleElseGone(viewId: Int, isVisible: Boolean): BaseViewHolder = setGone(viewId, !isVisible)

fun BaseViewHolder.setMediumTypeface(viewId: Int): BaseViewHolder = apply {
    getView<TextView>(viewId).withMediumTypeface()
}

fun BaseViewHolder.setCircleRippleBackground(viewId: Int): BaseViewHolder = apply {
    getView<View>(viewId).setCircleRippleBackground()
}

fun BaseViewHolder.setRippleBackground(viewId: Int, isWhiteBackground: Boolean): BaseViewHolder = apply {
    getView<View>(viewId).setRippleBackground(isWhiteBackground)
}

fun BaseViewHolder.setRippleForeground(viewId: Int, isWhiteBackground: Boolean): BaseViewHolder = apply {
    getView<View>(viewId).setRippleForeground(isWhiteBackground)
}

fun BaseViewHolder.setForeground(viewId: Int, drawable: Drawable?): BaseViewHolder = apply {
    getView<View>(viewId).foreground = drawable
}

/** Padding in dp; the bottom keeps its value when not given. */
fun BaseViewHolder.setPadding(viewId: Int, left: Int, top: Int, right: Int, bottom: Int? = null): BaseViewHolder = apply {
    val view = getView<View>(viewId)
    // The given sides are converted from dp. When bottom is null, the view's current bottom
    // padding, already in px, is reused without conversion.
    view.setPadding(dpToPx(left), dpToPx(top), dpToPx(right), bottom?.let { dpToPx(it) } ?: view.paddingBottom)
}

/**
 * T must match the view's real class, because the found view is used as T.
 */
fun <T : View> BaseViewHolder.applyForView(viewId: Int, block: T.() -> Unit): BaseViewHolder = apply {
    getView<T>(viewId).block()
}

/**
 * Lets a provider of a BaseNode subtype be added to a node adapter. The node adapter takes node
 * providers only, so any other provider goes in through one that passes each call on to it.
 */
@Suppress("UNCHECKED_CAST")
fun <T> BaseItemProvider<T>.asItem(): BaseItemProvider<BaseNode> =
    this as? BaseNodeProvider ?: NodeProviderOf(this as BaseItemProvider<BaseNode>)

private class NodeProviderOf(private val provider: BaseItemProvider<BaseNode>) : BaseNodeProvider() {
    override val itemViewType: Int get() = provider.itemViewType
    override val layoutId: Int get() = provider.layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // The adapter hands its context and itself to the providers it holds, which is this one.
        provider.context = context
        // The wrapped provider's adapter setter is called by reflection under its JVM name, which
        // carries the library's module name as Kotlin does for internal members. If that name
        // differs, getMethod throws NoSuchMethodException on the first holder creation.
        BaseItemProvider::class.java.getMethod("setAdapter\$com_github_CymChad_brvah", BaseProviderMultiAdapter::class.java)
            .invoke(provider, getAdapter())
        // Creation is left to the wrapped provider, which now holds the context and adapter it may
        // read.
        return provider.onCreateViewHolder(parent, viewType)
    }

    // Every remaining callback is forwarded unchanged, so the wrapped provider's binding and click
    // handling run as if the adapter held it directly.
    override fun onViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) = provider.onViewHolderCreated(viewHolder, viewType)
    override fun convert(helper: BaseViewHolder, item: BaseNode) = provider.convert(helper, item)
    override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) = provider.convert(helper, item, payloads)
    override fun onViewAttachedToWindow(holder: BaseViewHolder) = provider.onViewAttachedToWindow(holder)
    override fun onViewDetachedFromWindow(holder: BaseViewHolder) = provider.onViewDetachedFromWindow(holder)
    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) = provider.onClick(helper, view, data, position)
    override fun onLongClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) = provider.onLongClick(helper, view, data, position)
    override fun onChildClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) = provider.onChildClick(helper, view, data, position)
    override fun onChildLongClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) = provider.onChildLongClick(helper, view, data, position)
}
