// Stand-in for a network's ad in the CAS mediation SDK: the placeholder that every request loads.
// A fullscreen one shows as a plain dialog with the word "Ad" (a tap on it is a click) and a close
// button; showing reports the impression. A countdown of the ad's length runs on it: closed after its
// end, a rewarded ad reports the reward, then the close; closed earlier, only the close.
package com.velvovik.internal.content

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.mediation.MediationInfo2
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.AdFormat

class PlaceholderMediationAd(val format: AdFormat, casId: String) : MediationAdBase() {
    private var dialog: Dialog? = null
    /** Shown for its whole length. */
    private var watched = false

    init {
        unitId = "placeholder_${format.label}"
        creativeId = "placeholder-${format.label}-${System.identityHashCode(this)}"
        source = MediationInfo2.PLACEHOLDER.id
        sourceName = MediationInfo2.PLACEHOLDER.name
    }

    override fun isExpired(): Boolean = super.isExpired() || Services.expiryTracker.isExpired(this)

    override fun destroy() {
        super.destroy()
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
        val countdown = TextView(activity).apply { setTextColor(Color.WHITE) }
        root.addView(countdown)
        val handler = Handler(Looper.getMainLooper())
        var left = LENGTH_SECONDS
        val tick = object : Runnable {
            override fun run() {
                if (dialog !== d) return
                if (left > 0) {
                    countdown.text = "$left"
                    left--
                    handler.postDelayed(this, 1000)
                } else {
                    countdown.text = "✓"
                    watched = true
                }
            }
        }
        root.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { d.dismiss() }
        })
        d.setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        d.setOnDismissListener {
            dialog = null
            if (currentShown === this) currentShown = null
            handler.removeCallbacks(tick)
            if (format == AdFormat.REWARDED && watched) listener.onUserEarnedReward(this)
            listener.onAdDismissed(this)
        }
        dialog = d
        currentShown = this
        d.show()
        listener.onAdImpression(this)
        tick.run()
    }

    /** Closes the ad on screen, as the user's tap on its close button does. */
    fun close() {
        dialog?.dismiss()
    }

    companion object {
        /** The ad's length: shown this long, a rewarded ad earns its reward. */
        const val LENGTH_SECONDS = 5

        /** The fullscreen placeholder on screen now, so that a test can close it. */
        @JvmStatic
        @Volatile
        var currentShown: PlaceholderMediationAd? = null
    }
}
