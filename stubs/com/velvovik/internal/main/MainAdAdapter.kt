// Stand-in for the CAS mediation SDK's main adapter of a CAS ID: its configuration (parameters,
// units, prices) and the registry that holds one adapter per CAS ID. No remote configuration is
// fetched: every parameter keeps the default its reader gives, and events go nowhere.
package com.velvovik.internal.main

import com.velvovik.internal.content.AdRevenueInfo2
import com.velvovik.internal.mediation.MediationInfo2
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.velvovik.internal.mediation.MediationManagerImpl
import com.velvovik.sdk.base.CASHandler

/** Parameters kept in memory; keys are lowercase. */
class ConfigParameters(private val label: String) : MediationParameters {
    private val values = HashMap<String, Any>()

    override fun getStrParameter(key: String): String? = getParameter(key)?.toString()

    override fun getIntParameter(key: String, defValue: Int): Int =
        when (val v = getParameter(key)) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull() ?: defValue
            else -> defValue
        }

    fun getBoolParameter(key: String, defValue: Boolean): Boolean {
        val v = getIntParameter(key, -1)
        return if (v < 0) defValue else v != 0
    }

    override fun getParameter(key: String): Any? = synchronized(values) { values[key.lowercase()] }

    override fun setParameter(key: String, value: Any?) {
        synchronized(values) {
            if (value == null) values.remove(key.lowercase()) else values[key.lowercase()] = value
        }
    }

    override fun getParameterKeys(): Set<String> = synchronized(values) { HashSet(values.keys) }

    override fun isCoreUnit(): Boolean = label.startsWith("Core") || label.endsWith("Core")

    override fun getUnitLabel(): String = label
}

/** The key/value pairs of an analytics event. */
class EventParams {
    private val values = LinkedHashMap<String, Any?>()
    private var key: String? = null

    fun key(name: String) { key = name }
    fun setKey(name: String) = key(name)
    fun value(v: Number?) { key?.let { values[it] = v } }
    fun value(v: String?) = valueString(v)
    fun setNumber(v: Number?) = value(v)
    fun valueString(v: String?) { key?.let { values[it] = v } }
    fun setText(v: String?) = valueString(v)
    fun toMap(): Map<String, Any?> = values
}

/** An analytics event of an ad. */
class EventJob : CASJob() {
    var format: AdFormat? = null
    val params = EventParams()
    var content: Any? = null

    fun attachContentBridge(content: Any, extra: Any?) { this.content = content }
    fun prepare(content: Any, extra: Any?) { this.content = content }
}

/** Analytics events: there is no analytics service here, so none is made. */
class EventStore {
    fun getJob(id: Int): EventJob? = null
    fun obtainJob(id: Int): EventJob? = null
    fun getAdSpecificJob(id: Int): EventJob? = null
}

class ServiceSettings {
    /** 0x200: the CPM multiplier applies. */
    @JvmField var flags = 0
    @JvmField var cpmMultiplier = 1f
}

class UnitEntry(val source: MediationInfo2, val label: String)

class UnitTable {
    var values: Array<UnitEntry> = emptyArray()
    /** Per format value, the CPM of each unit in [values]. */
    val cpmTable = arrayOfNulls<FloatArray>(AdFormat.values().size)
}

class AdapterConfig(casId: String) {
    val parameters: ConfigParameters = ConfigParameters(casId)
    val params: ConfigParameters get() = parameters
    val settings: ConfigParameters get() = parameters
    val serviceSettings = ServiceSettings()
    val units = UnitTable()
    val events = EventStore()
    val jobs: EventStore get() = events
    private val networkPrices = HashMap<String, Double>()

    fun getBestNetworkPrice(sourceId: Int, format: AdFormat): Double? = networkPrices["$sourceId/${format.value}"]

    /** Keeps the last known price of a network for the format. */
    fun onRevenueChanged(content: AdRevenueInfo2, previousCpm: Double) {
        if (content.cpm > 0.0) networkPrices["${content.source.id}/${content.format.value}"] = content.cpm
    }
}

/** The manager's ad settings set remotely: none are fetched here. */
class AdSettings {
    /** Minimum interval between interstitials, in seconds; -1 when unset. */
    @JvmField var minInterval = -1
}

class MainAdAdapter(val casId: String) {
    val config = AdapterConfig(casId)
    var manager = MediationManagerImpl(casId, 0)
    var initStarted: Long? = null
    var initListeners: ArrayList<InitializationListener>? = null
    var isInitialized = false

    /** The controller of each ad format, by the format's value. */
    internal val controllers = Array(AdFormat.values().size) { FormatController(AdFormat.values()[it]) }

    fun ensureParameters(): MediationParameters = config.parameters

    /** This adapter, ready to initialize: there is no consent or region gate here. */
    fun prepareIfAllowed(casId: String, extra: Any?): MainAdAdapter? = this

    /**
     * Marks the adapter initialized (its one network is the placeholder source) and tells each
     * waiting listener once, on the main thread.
     */
    fun initialize() {
        if (initStarted == null) initStarted = System.currentTimeMillis()
        isInitialized = true
        val listeners = initListeners?.toList().orEmpty()
        initListeners?.clear()
        if (listeners.isEmpty()) return
        val result = InitialConfiguration(null, manager)
        CASHandler.main { listeners.forEach { it.onCASInitialized(result) } }
    }
}

object AdapterRegistry {
    private val adapters = HashMap<String, MainAdAdapter>()

    val registry: Map<String, MainAdAdapter>
        get() = adapters

    @JvmStatic
    fun findAdapter(casId: String): MainAdAdapter? = synchronized(this) { adapters[casId] }

    @JvmStatic
    fun getAdapterOrCreate(casId: String): MainAdAdapter = synchronized(this) {
        adapters.getOrPut(casId) { MainAdAdapter(casId).also { it.initialize() } }
    }

    @JvmStatic
    fun getOrCreateAdapter(casId: String): MainAdAdapter = getAdapterOrCreate(casId)

    @JvmStatic
    fun getAdapter(casId: String): MainAdAdapter = getAdapterOrCreate(casId)

    /** The analytics event [id] of the CAS ID's adapter, where its store makes one. */
    @JvmStatic
    fun createEvent(id: Int, casId: String): EventJob? = findAdapter(casId)?.config?.events?.obtainJob(id)
}
