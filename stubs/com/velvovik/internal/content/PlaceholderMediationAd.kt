// Stand-in for a network's ad in the CAS mediation SDK: the placeholder that every request loads.
// A fullscreen one shows as a plain dialog with the word "Ad" (a tap on it is a click) and a close
// button; showing reports the impression, closing reports the reward (rewarded format) and close.
package com.velvovik.internal.content

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.mediation.MediationInfo2
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat

class PlaceholderMediationAd(val format: AdFormat, casId: String) : MediationAd {
    override val unitId: String = "placeholder_${format.label}"
    override val creativeId: String = "placeholder-${format.label}-${System.identityHashCode(this)}"
    override var costPerMille = 0.0
    override var revenuePrecision = 0
    override val source: Int = MediationInfo2.PLACEHOLDER.id
    override val sourceName: String = MediationInfo2.PLACEHOLDER.name
    override val extras: MediationParameters? = null
    override val isExpired: Boolean
        get() = destroyed || Services.expiryTracker.isExpired(this)

    private var destroyed = false
    private var dialog: Dialog? = null

    override fun destroy() {
        destroyed = true
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }

    fun show(activity: Activity, listener: MediationAdListener) {
        val d = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(38, 50, 56))
        }
        root.addView(TextView(activity).apply {
            text = "Ad"
            setTextColor(Color.WHITE)
            textSize = 32f
            setOnClickListener { listener.onAdClicked(this@PlaceholderMediationAd) }
        })
        root.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { d.dismiss() }
        })
        d.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        d.setOnDismissListener {
            dialog = null
            if (currentShown === this) currentShown = null
            if (format == AdFormat.REWARDED) listener.onUserEarnedReward(this)
            listener.onAdClosed(this)
        }
        dialog = d
        currentShown = this
        d.show()
        listener.onAdShown(this)
    }

    /** Closes the ad on screen, as the user's tap on its close button does. */
    fun close() {
        dialog?.dismiss()
    }

    companion object {
        /** The fullscreen placeholder on screen now, so that a test can close it. */
        @JvmStatic
        @Volatile
        var currentShown: PlaceholderMediationAd? = null
    }
}
