/*
 * Builds the bid request for the CAS source by extending the base BidSource writers: each override
 * lets the base class write its part of the EventParams stream first, then appends this source's
 * own keys. Every object or array opened with a "{" or "[" token must be closed by a matching "}"
 * or "]" token in the same method, so the stream stays balanced between base and subclass writers.
 * The endpoint is chosen once, at construction, by endpointFor. The config app id is reused later
 * in the app section.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.EventParams
import com.velvovik.internal.bidding.BidFields
import com.velvovik.internal.bidding.BidSource
import com.velvovik.internal.content.AdConfig
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS

/**
 * The endpoint passed to BidSource is computed before any field of this class exists, which is why
 * endpointFor lives in the companion object and reads config directly.
 */
internal class CasBidSource(
    request: AdRequest,
    config: AdConfig
) : BidSource(
    request,
    endpointFor(config),
    5
) {

    /**
     * Kept for writeApp, which sends it as bsxappid inside app.ext.
     */
    private val appId = config.appId

    override fun writeImp(imp: EventParams) {
        super.writeImp(imp)

        imp.key("clickbrowser")
        imp.value(1)

        imp.key("ext")
        imp.token(3, "{")

        // bsxpid is written only when the request has a placement id; without one, ext holds just
        // bsxadtype.
        adRequest.placementId?.let {
            imp.key("bsxpid")
            imp.value(it)
        }

        // Interstitial maps to 5 and rewarded to 4; every other format, banners included, falls
        // back to 1.
        val bsxadtype: Int = when (adRequest.format) {
            AdFormat.INTERSTITIAL -> 5
            AdFormat.REWARDED -> 4
            else -> 1
        }
        imp.key("bsxadtype")
        imp.value(bsxadtype)

        imp.token(3, 5, "}")
    }

    override fun writeImpMedia(imp: EventParams) {
        // Only rewarded counts as video here: an interstitial passes the early return below and
        // gets both the video object and a banner object with instl set.
        val asVideo = adRequest.format == AdFormat.REWARDED
        // Read once so all four writeCommon calls in this method (video, companion ad and two in
        // the banner section) get the same value.
        val isSecure = isSecureConnection()

        imp.key("video")
        imp.token(3, "{")

        imp.key("mimes")
        imp.token(1, "[")
        for (mime in arrayOf("video/mp4", "video/webm")) {
            imp.value(mime)
        }
        imp.token(1, 2, "]")

        imp.key("protocols")
        imp.token(1, "[")
        for (protocol in intArrayOf(2, 3, 5, 6, 7, 8)) {
            imp.value(protocol)
        }
        imp.token(1, 2, "]")

        imp.key("playbackmethod")
        imp.token(1, "[")
        imp.value(5)
        imp.token(1, 2, "]")

        imp.key("api")
        imp.token(1, "[")
        for (api in intArrayOf(5, 7)) {
            imp.value(api)
        }
        imp.token(1, 2, "]")

        imp.key("companiontype")
        imp.token(1, "[")
        for (companionType in intArrayOf(1, 2, 3)) {
            imp.value(companionType)
        }
        imp.token(1, 2, "]")

        writeCommon(isSecure, imp)

        imp.key("playbackend")
        imp.value(1)

        imp.key("startdelay")
        imp.value(0)

        imp.key("minduration")
        imp.value(1)

        imp.key("maxduration")
        imp.value(120)

        imp.key("linearity")
        imp.value(1)

        imp.key("skip")
        imp.value(1)

        imp.key("skipmin")
        imp.value(5)

        imp.key("skipafter")
        imp.value(5)

        imp.key("minbitrate")
        imp.value(0)

        imp.key("maxbitrate")
        imp.value(5000)

        imp.key("pos")
        imp.value(7)

        imp.key("placement")
        imp.value(5)

        imp.key("plcmt")
        imp.value(3)

        imp.key("battr")
        imp.token(1, "[")
        for (attr in intArrayOf(3, 8, 9, 10, 13, 14, 17)) {
            imp.value(attr)
        }
        imp.token(1, 2, "]")

        imp.key("companionad")
        imp.token(1, "[")
        imp.token(3, "{")
        writeCommon(isSecure, imp)
        imp.key("mimes")
        imp.token(1, "[")
        for (mime in arrayOf(
            "text/html", "text/javascript",
            "image/png", "image/jpeg", "image/gif"
        )) {
            imp.value(mime)
        }
        imp.token(1, 2, "]")
        imp.key("vcm")
        imp.value(1)
        imp.token(3, 5, "}")
        imp.token(1, 2, "]")

        // For rewarded requests the video object gains an ext with rewarded set to 1 before it is
        // closed.
        if (asVideo) {
            imp.key("ext")
            imp.token(3, "{")
            imp.key("rewarded")
            imp.value(1)
            imp.token(3, 5, "}")
        }

        // Closes the video object; a rewarded request writes nothing after this.
        imp.token(3, 5, "}")

        if (asVideo) return

        // Only non-rewarded requests, such as interstitials, reach this point and add instl plus a
        // banner object beside the video.
        imp.key("instl")
        imp.value(1)

        imp.key("banner")
        imp.token(3, "{")

        imp.key("id")
        imp.value("1")
        BidFields.writeFields(imp, "pos", 7, "topframe", 1)

        imp.key("mimes")
        imp.token(1, "[")
        for (mime in arrayOf(
            "text/html", "text/javascript",
            "image/png", "image/jpeg", "image/gif"
        )) {
            imp.value(mime)
        }
        imp.token(1, 2, "]")

        // The format array holds two objects: one filled by writeCommon and a fixed 300 by 600
        // entry.
        imp.key("format")
        imp.token(1, "[")
        imp.token(3, "{")
        writeCommon(isSecure, imp)
        imp.token(3, 5, "}")

        imp.token(3, "{")
        imp.key("w")
        imp.value(300)
        imp.key("h")
        imp.value(600)
        imp.token(3, 5, "}")
        imp.token(1, 2, "]")

        writeCommon(isSecure, imp)

        imp.key("btype")
        imp.token(1, "[")
        imp.value(4)
        imp.token(1, 2, "]")

        imp.key("battr")
        imp.token(1, "[")
        for (attr in intArrayOf(3, 8, 9, 10, 14, 17)) {
            imp.value(attr)
        }
        imp.token(1, 2, "]")

        imp.key("api")
        imp.token(1, "[")
        for (api in intArrayOf(5, 7)) {
            imp.value(api)
        }
        imp.token(1, 2, "]")

        imp.token(3, 5, "}")
    }

    override fun writeBody(body: EventParams) {
        super.writeBody(body)

        // ext always gets a mediation object with m_name, while token, m_ver and a_ver are each
        // added only when their value is not null, so a missing signal just drops the token key.
        body.key("ext")
        body.token(3, "{")
        signal?.let {
            body.key("token")
            body.value(it)
        }

        body.key("mediation")
        body.token(3, "{")

        body.key("m_name")
        body.value("CAS")

        CAS.getSDKVersion()?.let {
            body.key("m_ver")
            body.value(it)
        }
        networkUnit().info.adapter(true).adapterVersion?.let {
            body.key("a_ver")
            body.value(it)
        }

        body.token(3, 5, "}")
        // The first close ends mediation, the second ends ext.
        body.token(3, 5, "}")
    }

    override fun writeUser(user: EventParams) {
        super.writeUser(user)

        // The user ext object is written only when a TCF consent string exists, so without one no
        // ext key appears in user.
        Services.iab.tcfConsentString?.let {
            user.key("ext")
            user.token(3, "{")
            user.key("consent")
            user.value(it)
            user.token(3, 5, "}")
        }
    }

    override fun writeApp(app: EventParams) {
        super.writeApp(app)
        // The request app id becomes app.id, publisher takes its id and name from
        // Services.appInfo, and ext carries this source's config app id.
        adRequest.appId?.let {
            app.key("id")
            app.value(it)
        }
        app.key("publisher")
        app.token(3, "{")
        Services.appInfo.run {
            // Inside run, appId and appName resolve to Services.appInfo members, shadowing this
            // class's appId field.
            appId?.let {
                app.key("id")
                app.value(it)
            }
            appName?.let {
                app.key("name")
                app.value(it)
            }
        }
        app.token(3, 5, "}")

        app.key("ext")
        app.token(3, "{")
        // Outside the run block appId is this class's field from the config, not the
        // Services.appInfo value.
        appId?.let {
            app.key("bsxappid")
            app.value(it)
        }
        app.token(3, 5, "}")
    }

    override fun writeBannerImp(request: MediationBannerAdRequest, banner: EventParams) {
        super.writeBannerImp(request, banner)

        banner.key("id")
        banner.value("1")
        banner.key("pos")
        banner.value(5)

        banner.key("api")
        banner.token(1, "[")
        for (api in intArrayOf(5, 7)) {
            banner.value(api)
        }
        banner.token(1, 2, "]")

        banner.key("format")
        banner.token(1, "[")
        // The single format object is filled by a second call to the base writeBannerImp, after
        // the first call already wrote into the banner object itself.
        banner.token(3, "{")
        super.writeBannerImp(request, banner)
        banner.token(3, 5, "}")
        banner.token(1, 2, "]")
    }

    companion object {
        private fun endpointFor(config: AdConfig): String {
            // A blank or empty app id returns an empty endpoint at once, without reading
            // parameters, privacy or geo.
            val appId = config.appId.takeIf { it.isNotBlank() } ?: return ""
            // An endpoint parameter in the config overrides everything; otherwise GDPR
            // applicability picks the EU host before the country is checked.
            val endpoint = config.getParameter("endpoint")?.toString()
                ?: if (Services.privacy.isAppliesGDPR) {
                    "https://cas.eus-bid.bluevoox.com/api/v1/s2b/cas"
                } else {
                    // Countries of the Americas use the US endpoint, the rest the SG one
                    val country = Services.geo.countryCode
                    // Country codes must match these uppercase entries exactly. For example, with
                    // no endpoint parameter, GDPR not applying and country BR, the US host is
                    // chosen; a null or unlisted code falls to the SG host.
                    if (country in listOf("AR", "BR", "CA", "CL", "CO", "MX", "PE", "US")) {
                        "https://cas.use-bid.bluevoox.com/api/v1/s2b/cas"
                    } else {
                        "https://cas.sg-bid.bluevoox.com/api/v1/s2b/cas"
                    }
                }

            // Example: app id abc gives the chosen endpoint followed by ?appid=abc.
            return "$endpoint?appid=$appId"
        }
    }
}
