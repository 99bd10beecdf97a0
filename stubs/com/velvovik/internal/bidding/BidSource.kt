// Stand-in for the CAS mediation SDK's BidSource, written from its callers (CasBidSource,
// YsoBidSource): a bid unit that collects its network's signal, sends an OpenRTB 2.5 bid request
// (written by the write* hooks) to its endpoint, and on a bid has the network render the won ad.
package com.velvovik.internal.bidding

import android.content.res.Resources
import android.os.Build
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.EventParams
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.LoadTask
import com.velvovik.internal.mediation.MediationInfo2
import com.velvovik.internal.mediation.NetworkUnitInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

internal abstract class BidSource(
    request: AdRequest,
    /** Where the bid request goes; empty when the network has no app id. */
    private val endpoint: String,
    /** Seconds the bid server has to answer. */
    private val timeoutSec: Int
) : LoadTask(NetworkUnitInfo(MediationInfo2.BIDDING, request.unitLabel.orEmpty()), request) {

    val adRequest: AdRequest
        get() = request

    /** The network's bidding signal (token), once collected. */
    var signal: String? = null
        private set

    /** This source's network unit. */
    fun networkUnit(): LoadTask = this

    /** Whether a bid request needs the network's signal; without one the load fails. */
    open fun isSignalRequired(): Boolean = true

    fun isSecureConnection(): Boolean = endpoint.startsWith("https:")

    override fun startLoad() {
        if (endpoint.isEmpty()) return fail(AdError(10, "No bid endpoint"))
        info.createAdapter(false).collectSignals(object : MediationAdSignalRequest {
            override fun getUnitId(): String = request.unitId
            override fun getTimestamp(): Long = System.currentTimeMillis()
            override fun onSuccess(signal: String) = onSignalAdSuccess(signal)
            override fun onFailure(error: AdError) = if (isSignalRequired()) fail(error) else sendBid()
        })
    }

    open fun onSignalAdSuccess(signalData: String) {
        signal = signalData
        request.onSignalCollected()
        sendBid()
    }

    private fun sendBid() {
        val body = EventParams()
        body.token(3, "{")
        writeBody(body)
        body.token(3, 5, "}")
        val json = body.toString()
        CASHandler.postIO { post(json) }
    }

    private fun post(json: String) {
        val response = try {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutSec * 1000
            connection.readTimeout = timeoutSec * 1000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("x-openrtb-version", "2.5")
            connection.outputStream.use { it.write(json.toByteArray()) }
            // 204 is the server's no-bid answer.
            if (connection.responseCode == 204) null else connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            CASHandler.main { fail(AdError(2, e.message)) }
            return
        }
        CASHandler.main { onBidResponse(response) }
    }

    /** The first bid of the first seat wins the unit; the network renders its markup. */
    private fun onBidResponse(text: String?) {
        val bid = try {
            text?.let { JSONObject(it).optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0) }
        } catch (e: Exception) {
            null
        }
        val price = bid?.optDouble("price", 0.0) ?: 0.0
        if (bid == null || price <= 0.0) return fail(AdError.NO_FILL)
        request.auctionResponse = bid.optString("adm")
        request.floorPrice = price
        super.startLoad()
    }

    /** The members of the request's top object. */
    open fun writeBody(body: EventParams) {
        body.key("id").value(UUID.randomUUID().toString())
        body.key("imp")
        body.token(1, "[")
        body.token(3, "{")
        writeImp(body)
        body.token(3, 5, "}")
        body.token(1, 2, "]")
        body.key("app")
        body.token(3, "{")
        writeApp(body)
        body.token(3, 5, "}")
        body.key("device")
        body.token(3, "{")
        writeDevice(body)
        body.token(3, 5, "}")
        body.key("user")
        body.token(3, "{")
        writeUser(body)
        body.token(3, 5, "}")
        body.key("regs")
        body.token(3, "{")
        body.key("ext")
        body.token(3, "{")
        writeRegs(body)
        body.token(3, 5, "}")
        body.token(3, 5, "}")
        body.key("tmax").value(timeoutSec * 1000)
    }

    open fun writeImp(imp: EventParams) {
        imp.key("id").value("1")
        adRequest.placementId?.let { imp.key("tagid").value(it) }
        imp.key("bidfloor").value(request.floorPrice)
        imp.key("bidfloorcur").value("USD")
        imp.key("secure").value(if (isSecureConnection()) 1 else 0)
        writeImpMedia(imp)
    }

    /** A banner's size, else a fullscreen ad over the screen. */
    open fun writeImpMedia(imp: EventParams) {
        val ad = request
        if (ad.format.isAdView) {
            imp.key("banner")
            imp.token(3, "{")
            writeBannerImp(ad, imp)
            imp.token(3, 5, "}")
        } else {
            imp.key("instl").value(1)
            imp.key("banner")
            imp.token(3, "{")
            writeCommon(isSecureConnection(), imp)
            imp.token(3, 5, "}")
        }
    }

    open fun writeBannerImp(request: MediationBannerAdRequest, banner: EventParams) {
        banner.key("w").value(request.adSize.width)
        banner.key("h").value(request.adSize.height)
    }

    /** The ad's size in dp (the screen's, for a fullscreen ad) and whether creatives must be secure. */
    fun writeCommon(isSecure: Boolean, params: EventParams) {
        val metrics = Resources.getSystem().displayMetrics
        params.key("w").value((metrics.widthPixels / metrics.density).toInt())
        params.key("h").value((metrics.heightPixels / metrics.density).toInt())
        if (isSecure) params.key("secure").value(1)
    }

    open fun writeApp(app: EventParams) {
        Services.appInfo.appId?.let { app.key("bundle").value(it) }
    }

    open fun writeDevice(device: EventParams) {
        device.key("os").value("android")
        device.key("osv").value(Build.VERSION.RELEASE ?: "")
        device.key("make").value(Build.MANUFACTURER ?: "")
        device.key("model").value(Build.MODEL ?: "")
        device.key("language").value(Locale.getDefault().language)
    }

    open fun writeUser(user: EventParams) {
        CAS.targetingOptions.userID?.let { user.key("id").value(it) }
    }

    open fun writeRegs(regsExt: EventParams) {
        regsExt.key("gdpr").value(if (Services.privacy.isAppliesGDPR) 1 else 0)
    }
}
