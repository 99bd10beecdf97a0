/*
 * Builds the bid request for the YSO source on top of BidSource, using the config endpoint
 * parameter when present and a fixed endpoint otherwise. No signal is required before bidding, but
 * when one arrives onSignalAdSuccess records its collection time, which writeUser sends beside the
 * signal inside user.data. The app section reports the adapter's SDK and adapter versions as
 * major, minor and micro numbers through writeSdkVersion.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.BidSource
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationInfo2
import com.velvovik.internal.services.Services
import com.cleversolutions.ads.android.CAS

internal class YsoBidSource(
    request: AdRequest,
    config: AdConfig
) : BidSource(
    request,
    config.getParameter("endpoint")?.toString() ?: "https://dsp.ysonetwork.com/rtb/v2.5.0/bid/bid-request",
    5
) {

    /**
     * onSignalAdSuccess overwrites this, so writeUser sends the initial value if it runs before
     * any signal has succeeded.
     */
    private var signalTimeMs: Int = 42

    override fun onSignalAdSuccess(signalData: String) {
        // Stored before calling super, so anything the base handler triggers already sees the
        // measured time.
        signalTimeMs = adRequest.signalTimeMs().toInt()
        super.onSignalAdSuccess(signalData)
    }

    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)

        imp.key("displaymanager")
        imp.value("cas_ai_mediation")

        CAS.getSDKVersion()?.let {
            imp.key("displaymanagerver")
            imp.value(it)
        }
    }

    /**
     * Writes into the regs ext object: consent is 1 or 0 only when GDPR applies and the consent
     * status is known, and the TCF string is added whenever it is not null.
     */
    override fun writeRegs(regsExt: EventParams) {
        Services.privacy.run {
            if (isAppliesGDPR) {
                getConsentStatus(0)?.let {
                    regsExt.key("consent").value(if (it) 1 else 0)
                }
            }
        }
        Services.iab.tcfConsentString?.let {
            regsExt.key("tcf_consent_string")
            regsExt.value(it)
        }
    }

    override fun writeUser(user: EventParams) {
        super.writeUser(user)

        user.key("data")
        user.token(1, "[")
        user.token(3, "{")
        user.key("id").value("1")
        user.key("name").value("Publisher Passed")
        user.key("segment")
        user.token(1, "[")
        user.token(3, "{")
        // is_cached and the collection time are sent as strings, not as a boolean and a number.
        user.key("is_cached").value("false")
        user.key("signal").value(signal)
        user.key("signal_collection_time_ms").value(signalTimeMs.toString())
        // These four closes unwind, in order, the segment object, the segment array, the data
        // object and the data array.
        user.token(3, 0x5, "}")
        user.token(1, 0x2, "]")
        user.token(3, 0x5, "}")
        user.token(1, 0x2, "]")
    }

    override fun writeApp(app: EventParams) {
        super.writeApp(app)

        app.key("publisher")
        app.token(3, "{")

        Services.appInfo.run {
            appId?.let {
                app.key("id")
                app.value(it)
            }
            appName?.let {
                app.key("name")
                app.value(it)
            }
        }

        app.key("ext")
        app.token(3, "{")

        app.key("installed_sdk")
        app.token(3, "{")
        app.key("id")
        app.value("YSO_BIDDING")

        val adapter = MediationInfo2.infoFor(52).adapter(true)
        writeSdkVersion(app.key("sdk_version"), adapter.sdkVersion)
        writeSdkVersion(app.key("adapter_version"), adapter.adapterVersion)

        // Closes installed_sdk, then ext, then publisher, which stayed open since the start of
        // this method.
        app.token(3, 0x5, "}")
        app.token(3, 0x5, "}")
        app.token(3, 0x5, "}")
    }

    override fun isSignalRequired(): Boolean {
        return false
    }

    companion object {

        private fun writeSdkVersion(params: EventParams, sdkVersion: String) {
            params.token(3, "{")
            // index advances on every pass, even when the lookup throws, so each name reads its
            // own position.
            var index = 0
            val versionParts = sdkVersion.split('.')
            for (id in arrayOf("major", "minor", "micro")) {
                params.key(id)

                // Missing or non-numeric parts are written as 0
                val valueInt = try {
                    // Example: 4.1 gives major 4, minor 1 and micro 0 because position 2 is out of
                    // range; 4.1.0-beta gives micro 0 because 0-beta is not a number.
                    versionParts[index++].toInt()
                } catch (e: Throwable) {
                    0
                }

                params.value(valueInt)
            }
            params.token(3, 0x5, "}")
        }
    }
}
