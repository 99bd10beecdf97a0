/*
 * Wraps one loaded mediation ad as content and revenue info, recording its network source, unit
 * label, CPM and a bitmask of one-shot events. The constructor finds the main adapter by CAS id,
 * copies the ad's fields through updateFrom, adds an expiry entry and queues a load log job. Later
 * the ad's show, click and revenue callbacks land in onAdShown, onAdClicked and onAdRevenue, each
 * guarded by its own bit in flags so it acts once. onAdRevenue may refresh values from the ad,
 * fall back to a network price, patch the unit CPM table, post a billing runnable and queue an
 * error report.
 */
package com.velvovik.internal.content

import android.os.SystemClock
import com.velvovik.internal.content.nativead.ContentRequest
import com.velvovik.internal.main.AdapterConfig
import com.velvovik.internal.main.AdapterRegistry
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.mediation.MediationInfo2
import com.velvovik.internal.mediation.MediationManager2
import com.velvovik.internal.services.ErrorReport
import com.velvovik.internal.services.ExpiryEntry
import com.velvovik.internal.services.Services
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdStatusHandler
import java.util.Locale
import org.json.JSONArray

internal class CasContentAd(
    ad: MediationAd, request: ContentRequest, inMode: Int
) : AdStatusHandler,
    AdContentInfo, AdRevenueInfo2 {

    override val format = request.format

    /**
     * Converts the accumulated micros held by Services into whole units, e.g. 2,500,000 micros
     * gives 2.5.
     */
    override val revenueTotal: Double
        get() = Services.totalRevenueMicros / 1E06

    override var cpm = 0.0
        private set

    override var rawCpm = 0.0
        private set

    /**
     * CPM is per thousand impressions, so a cpm of 1.5 gives 0.0015 for this single impression.
     */
    override val revenue: Double
        get() = cpm / 1000.0

    override var revenuePrecision = 0
        private set

    override var creativeId: String? = null
        private set

    val casId: String = request.casId
    override val placement = request.placement
    override var source = MediationInfo2.UNKNOWN
        private set
    override var sourceUnitId = ""
        private set
    override var unitLabel: String? = null
        private set
    val mainStore: AdapterConfig
    val adapter: MainAdAdapter

    override val sourceName: String
        get() = source.name

    override val network: String
        get() = source.displayName ?: source.name

    override val logTag: String
        get() = format.label

    override var adType = "cas"
        private set

    override val sourceLabel: String
        get() {
            val suffix = sourceSuffix
            return if (suffix != null) source.name + suffix else source.name
        }

    /**
     * Bits set through checkAndSetFlag: 1 for shown, 2 for revenue handled and 8 for the click
     * log.
     */
    var flags = 0

    var sourceSuffix: String? = null

    /**
     * Every source in the bidding group reports the bidding id; any other source reports its own
     * id.
     */
    val sourceCode: Int
        get() {
            return if (source.group == MediationInfo2.BIDDING.group) {
                MediationInfo2.BIDDING.id
            } else source.id
        }

    /**
     * Returns true if every bit of flag was already set; otherwise it sets them and returns false,
     * so only the first caller for a flag gets false.
     */
    fun checkAndSetFlag(flag: Int): Boolean {
        if (flags and flag == flag) {
            return true
        }
        flags = flags or flag
        return false
    }

    fun hasFlag(flag: Int): Boolean {
        return flags and flag == flag
    }

    init {
        // adapter and mainStore must be assigned before updateFrom runs, because setRevenue reads
        // mainStore.serviceSettings.
        val mainAdapter = AdapterRegistry.findAdapter(casId)
            ?: throw IllegalArgumentException("Required Main ad adapter for CAS Id `" + casId + "` is not created yet")
        adapter = mainAdapter
        mainStore = mainAdapter.config
        updateFrom(ad)

        val expiryTracker = Services.expiryTracker
        // Expiry delay in seconds, 3 * 60 * 60 by default; it is multiplied by 1000 to add to the
        // millisecond elapsedRealtime clock.
        val exp = ad.extras?.getIntParameter("cas_exp_imp", 3 * 60 * 60) ?: (3 * 60 * 60)
        val expiryEntry = ExpiryEntry(ad, SystemClock.elapsedRealtime() + exp * 1000)
        // The tracker's entry list is shared, so it is changed only under the tracker's lock.
        synchronized(expiryTracker.lock) {
            expiryTracker.entries.add(expiryEntry)
        }

        // With no job 2 in the store, no load event is sent.
        val loadLogJob = mainStore.jobs.getAdSpecificJob(2)
        if (loadLogJob != null) {
            loadLogJob.attachContentBridge(this, null)
            val latency = request.latency
            loadLogJob.params.apply {
                setKey("latency")
                setNumber(latency)
            }
            // Load mode code sent with the load event
            val preloadMode = when (inMode) {
                0 -> "M"
                1 -> "A"
                2 -> "R"
                3 -> "I"
                else -> null
            }
            // An inMode outside 0 to 3 leaves out the load_mode key entirely.
            if (preloadMode != null) {
                loadLogJob.params.apply {
                    setKey("load_mode")
                    setText(preloadMode)
                }
            }
            CASHandler.work(loadLogJob)
        }
    }

    fun updateFrom(ad: MediationAd) {
        sourceUnitId = ad.unitId
        creativeId = ad.creativeId
        setRevenue(ad.costPerMille, ad.revenuePrecision)
        // These label-based fields are reset first, so an ad without UnitParameters extras ends
        // with a null unitLabel, a null suffix and adType "cas".
        sourceSuffix = null
        unitLabel = null
        adType = "cas"

        source = MediationManager2.resolve(ad.source)
        val unitParams = ad.extras as? UnitParameters ?: return
        val label = unitParams.label
        unitLabel = label
        adType = unitParams.adType
        // Non-bidding sources and labels starting with 'x' get no suffix.
        if (source.group != MediationInfo2.BIDDING.group || label.startsWith('x')) return

        // Leading letters of a bidding unit label become the source suffix
        for (i in label.indices) {
            // The suffix is the letters before the first non-letter, e.g. "abc12" gives "ABC". A
            // label starting with a non-letter gives null, and an all-letter label never reaches
            // this line, so the suffix stays null.
            if (!label[i].isLetter()) {
                var suffix = if (i != 0) label.substring(0, i) else null
                sourceSuffix = suffix?.uppercase(Locale.ROOT)
                return
            }
        }
    }

    fun setRevenue(rev: Double, precision: Int) {
        // Values below 0.00001 count as no revenue and zero all three fields.
        if (rev < 0.00001) {
            cpm = 0.0
            rawCpm = 0.0
            revenuePrecision = 0
            return
        }
        revenuePrecision = precision
        rawCpm = rev
        val serviceInfo = mainStore.serviceSettings
        var multiplier = 1f
        if (serviceInfo.flags and 0x200 == 0x200) {
            multiplier = serviceInfo.cpmMultiplier
        }
        // Rounds to three decimals, e.g. 1.23456 with multiplier 1 gives rint(1234.56) = 1235, so
        // cpm is 1.235, while rawCpm keeps 1.23456.
        cpm = Math.rint(rev * multiplier * 1000.0) / 1000.0
    }

    fun onAdShown(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        // A repeated show returns false and logs nothing more.
        if (checkAndSetFlag(1)) return false
        val infoText = StringBuilder().append("Shown creative ")
            .append(ad.creativeId).append(" ")
            .toString()
        if (debugUnit.isDebugLogEnabled(3)) debugUnit.debug(
            ad.sourceName + ": " + infoText, 3
        )
        // Revenue handling happens on show only when the source parameter irld_on_show is set;
        // onAdRevenue has its own flag, so a later revenue callback does not repeat it.
        if (source.getParameters().getBoolParameter("irld_on_show", false)) {
            onAdRevenue(ad, debugUnit)
        }
        return true
    }

    fun onAdClicked(ad: MediationAd, debugUnit: MediationAdListener) {
        if (debugUnit.isDebugLogEnabled(3)) debugUnit.debug(
            ad.sourceName + ": Click", 3
        )
        // Every click is logged to debug output, but the click job is sent only for the first one.
        if (!checkAndSetFlag(8)) {
            val clickLogJob = mainStore.jobs.getAdSpecificJob(4)
            if (clickLogJob != null) {
                clickLogJob.attachContentBridge(this, null)
                CASHandler.work(clickLogJob)
            }
        }
    }

    fun onAdRevenue(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        if (checkAndSetFlag(2)) return false
        // The earlier rawCpm is captured before updateFrom can replace it; it is used for the drop
        // check and passed to onRevenueChanged.
        val origin = rawCpm
        var ignoreFreshNA = false
        val ignoreList = mainStore.settings.getParameter("ignore_fresh_irld_sc") as? JSONArray

        if (ignoreList != null && ignoreList.length() > 0) {
            val length = ignoreList.length()
            for (i in 0 until length) {
                // The default -2 keeps entries that are not numbers from matching any source id.
                if (source.id == ignoreList.optInt(i, -2)) {
                    ignoreFreshNA = true
                    break
                }
            }
        } else {
            // By default bidding sources keep the previous revenue, except source 61
            ignoreFreshNA = source.group == MediationInfo2.BIDDING.group && source.id != 61
        }

        var revenueLogError = 0
        if (ignoreFreshNA) {
            // Keep the previous revenue
            ad.costPerMille = origin
            ad.revenuePrecision = revenuePrecision
        } else {
            val rawValue = ad.costPerMille

            if (rawValue > 0.0) {
                // With origin 1.0, a new CPM of 0.7 falls by 0.3, which is more than 0.2, giving
                // error 32; a new CPM of 0.85 does not.
                if (origin - rawValue > origin * 0.20) {
                    revenueLogError = 32
                    if (debugUnit.isDebugLogEnabled(3)) debugUnit.debug(
                        ad.sourceName + ": Revenue fell more than 20%", 3
                    )
                }
            } else if (ad.revenuePrecision == 0) {
                // A zero CPM with precision 0 counts as undisclosed revenue.
                revenueLogError = 64
                if (debugUnit.isDebugLogEnabled(3)) debugUnit.debug(
                    ad.sourceName + ": Revenue undisclosed", 3
                )
            }
            updateFrom(ad)
        }
        // With no usable CPM, the best network price for this source and format is used at
        // precision 3.
        if (rawCpm < 0.000001) {
            mainStore.getBestNetworkPrice(source.id, format)?.let { hbRev ->
                setRevenue(hbRev.toFloat().toDouble(), 3)
            }
        } else if (ad.extras?.getParameter("cas_bid_unknown") == 1) {
            // Update the unknown CPM of this source's bidding units
            val config = mainStore
            val cpm = rawCpm.toFloat()
            val sourceId = source.id
            val format = format
            // Below 0.01 the table is left unchanged.
            if (cpm < 0.01) {
                // Too small CPM is not stored
            } else {
                val units = config.units
                for (i in units.values.indices) {
                    val unit = units.values[i]
                    // The format's row in cpmTable is indexed in parallel with units.values; only
                    // units of the same source whose label ends in "Bid" are updated.
                    if (unit.source.id == sourceId && unit.label.endsWith("Bid")) {
                        val arrays = units.cpmTable[format.value]
                        if (arrays != null && i < arrays.size) {
                            arrays[i] = cpm
                        } else {
                            Services.debugUnit.debug(
                                "Invalid CPM update for $format with index $i", 6
                            )
                        }
                    }
                }
            }
        }

        // Post the billing notice once
        val extras = ad.extras
        if (extras != null) {
            val logic = extras.getParameter("cas_bid_bill")
            if (logic != null) {
                // The key is cleared before posting, so later calls on the same extras do not post
                // the notice again.
                extras.setParameter("cas_bid_bill", null)
                if (debugUnit.isDebugLogEnabled(2)) debugUnit.debug(
                    ad.sourceName + ": Post billing notice", 2
                )
                CASHandler.postIO(logic as Runnable)
            }
        }

        mainStore.onRevenueChanged(this, origin)

        // A nonzero code from the drop or undisclosed checks is reported with the value 68.
        if (revenueLogError != 0) {
            val report = ErrorReport(
                revenueLogError, casId, null, format, source.id, unitLabel, 68
            )
            CASHandler.work(report)
        }
        Services.expiryTracker.track(ad)
        return true
    }

}
