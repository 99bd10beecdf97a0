/*
 * A CAS native view that also keeps a weak reference to its bound native content.
 */
package com.dalsaLix.feature.advertisement.view

import android.content.Context

import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent

import java.lang.ref.WeakReference

internal class ForkCasNativeView(
    context: Context,
) : CASNativeView(context) {
    var boundContent: WeakReference<NativeAdContent>? = null
}
