/*
 * Extensions on BaseFragment that build a LayoutInflater from the parent activity, remove the
 * first matching fragment of a given class from the parent layout's stack, and show success, error
 * or animated bulletins through the fragment's bulletinFactory.
 */
@file:JvmName("BaseFragmentExtKt")

package com.dalsaLix.utils.extentions.common

import android.view.LayoutInflater
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment

val BaseFragment.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(parentActivity)

// The call form that some callers import.
@JvmName("layoutInflaterOf")
fun BaseFragment.getLayoutInflater(): LayoutInflater = layoutInflater

/**
 * Only the first fragment in stack order that is an instance of clazz and passes condition is
 * removed; if parentLayout or its stack is null, or nothing matches, nothing happens.
 */
fun <T : Any> BaseFragment.removeFragmentFromStack(clazz: Class<T>, condition: T.() -> Boolean) {
    parentLayout?.fragmentStack?.find { fragment ->
        clazz.isInstance(fragment) && condition(clazz.cast(fragment)!!)
    }?.removeSelfFromStack()
}

/**
 * The success and error variants pass the message through AndroidUtilities.replaceTags before
 * display.
 */
fun BaseFragment.showForkInfoBulletin(message: String) {
    bulletinFactory.createSuccessBulletin(AndroidUtilities.replaceTags(message)).show()
}

fun BaseFragment.showForkErrorBulletin(message: String) {
    bulletinFactory.createForkErrorBulletin(AndroidUtilities.replaceTags(message)).show()
}

/**
 * Unlike the other two, the message is shown unchanged, with a raw animation resource.
 */
fun BaseFragment.showForkPremiumBulletin(message: CharSequence) {
    bulletinFactory.createSimpleBulletin(R.raw.fork_premium_bulletin, message).show()
}
