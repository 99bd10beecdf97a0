/*
 * Describes one network ad unit: its source, label, raw settings string and an integer level,
 * built either directly or from a JSON object whose "id" and "net" fields select the source.
 * ensureParameters parses the settings string into parameters and logs a parse failure instead of
 * throwing, except for an AssertionError. A "mediation" parameter can hand the unit over to
 * another mediation through migrateIfNeeded.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.CASUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.ParameterStore
import com.velvovik.internal.services.Services
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import org.json.JSONObject
import java.util.Locale

internal class NetworkUnitInfo(
    val source: MediationInfo2,
    val label: String,
    val settings: String,
    val roundingLve: Int
) : ParameterStore(), MediationInfo {

    constructor(
        source: MediationInfo2, label: String = ""
    ) : this(
        source, label, "", 0
    )

    /**
     * Missing fields fall back to id -1, a null net, empty label and settings, and level 0.
     */
    constructor(json: JSONObject) : this(
        MediationManager2.findSource(
            json.optInt("id", -1),
            json.opt("net")?.toString()
        ),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )

    /**
     * Source ID 0 shows only the label; other sources put the network name first, so net "Alpha"
     * with label "x" gives "Alpha x".
     */
    val identifier : String
        get() = if (source.id == 0) label else "${getNet()} $label"

    fun getNet() : String {
        // A non-null netOverride takes precedence over netName.
        return source.netOverride ?: source.netName
    }

    override fun getUnitLabel() : String {
        return label
    }

    override fun toString(): String {
        return identifier
    }

    override fun ensureParameters() {
        val message = "Invalid json $identifier: $settings"
        try {
            parameters = CASUtils.parseSettings(settings)
        } catch (e: AssertionError) {
            throw e
        } catch (t: Throwable) {
            ErrorLogger.log(t, StringUtils.stringBuilderOf(message, ' '), Services, Log.ERROR)
        }
    }

    /**
     * Returns true only when a migration was attempted. A missing or empty parameter returns
     * false, and so does one naming this unit's own source, which is also removed. Matching
     * ignores case, unknown values map to OTHER, and a failure in either step is logged without
     * stopping the other.
     */
    fun migrateIfNeeded(adapter : MediationAdapterBase, adType: AdFormat) : Boolean {
        var mediation = getParameter("mediation")?.toString()
        if (mediation.isNullOrEmpty()) return false
        mediation = mediation.lowercase(Locale.ROOT)
        val informAboutSource = when (mediation) {
            "is" -> MediationInfo2.IRON_SOURCE
            "cas" -> source
            "gad", "admob" -> MediationInfo2.ADMOB
            "max" -> MediationInfo2.MAX
            else -> MediationInfo2.OTHER
        }
        if (informAboutSource == source) {
            removeParameter("mediation")
            return false
        }
        if (Services.isDebugEnabledRuntime) {
            debug(adapter, "(D) ${adType.label} > Migrate to '${mediation}' mediation", Log.VERBOSE)
        }
        // Inside with, this is the format label used in the log lines, while this@NetworkUnitInfo
        // passes the unit itself.
        with(adType.label) {
            try {
                adapter.migrateToMediation(informAboutSource.id)
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug(adapter, "$this > Migrate failed ${Log.getStackTraceString(t)}", Log.ERROR)
            }
            try {
                informAboutSource.createAdapter(true).connectToOwnMediation(this@NetworkUnitInfo)
            } catch (e: AssertionError) {
                throw e
            } catch (t: Throwable) {
                debug(adapter, "$this > Connect failed ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }
        return true
    }
}
