package com.dalsaLix.manager.connection

import com.dalsaLix.manager.connection.tunnel.TunnelHealthProbe
import com.dalsaLix.storage.domain.model.connection.DirectProbeOutcome
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import io.reactivex.Single
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.FileLog

/**
 * On-demand verdict for whether the direct path to the Telegram
 * data-centres is reachable.
 */
object DirectPathProbe : KoinComponent {

    /**
     * IPv6 data-centre addresses, probed when the device has IPv6.
     */
    private val IPV6_DATA_CENTRES = listOf(
        "2001:b28:f23d:f001::a",
        "2001:67c:4e8:f002::a"
    )

    private val schedulersProvider: SchedulersProvider by inject()
    private val taggedTimber = TaggedTimber(TAG)

    /**
     * Probe the direct path on the active [network]. Samples each data-centre of the enabled
     * families in parallel for a verdict. A failure can only become [DirectProbeOutcome.FAIL] when
     * the independent control [InternetPresence.isBackendAnsweringNow] succeeded; timeouts alone
     * are [DirectProbeOutcome.INCONCLUSIVE] while the connection is marked slow. A probe that runs
     * longer than [PROBE_BUDGET_MS] is [DirectProbeOutcome.INCONCLUSIVE].
     */
    fun probe(network: String): Single<DirectProbeOutcome> =
        Single.fromCallable { dataCentres() }
            .subscribeOn(schedulersProvider.newThread())
            .flatMap { hosts ->
                val dcResults = hosts.map { probeDataCentre(it) }
                // Control probe: whether the backend answers at all.
                val control = Single.fromCallable { InternetPresence.isBackendAnsweringNow(4000L) }
                    .subscribeOn(schedulersProvider.newThread())
                // Zip emits in source order, so the first hosts.size entries line up with hosts
                // and the control answer is always last. The control's own 4000 ms call timeout
                // keeps it inside the 4500 ms budget.
                Single.zip(dcResults + control) { results ->
                    // The last answer is the control probe.
                    @Suppress("UNCHECKED_CAST")
                    val dc = results.dropLast(1) as List<TunnelHealthProbe.Result>
                    classify(
                        network = network,
                        hosts = hosts,
                        results = dc,
                        control = results.last() as Boolean
                    )
                }
            }
            .timeout(PROBE_BUDGET_MS, TimeUnit.MILLISECONDS, schedulersProvider.computation(),
                Single.just(DirectProbeOutcome.INCONCLUSIVE))

    /** Data-centres to probe, chosen by the address families of the active interfaces. */
    private fun dataCentres(): List<String> {
        var hasIPv4 = false
        var hasIPv6 = false
        var hasClat = false
        try {
            // getNetworkInterfaces may return null, which is treated as no interfaces.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .map { it.address }
                .filter { !it.isLinkLocalAddress && !it.isLoopbackAddress && !it.isMulticastAddress }
                .forEach { address ->
                    when {
                        address is Inet6Address -> hasIPv6 = true
                        // 192.0.0.x is the IPv4 side of a CLAT on an IPv6-only network.
                        address is Inet4Address && address.hostAddress.orEmpty().startsWith("192.0.0.") ->
                            hasClat = true
                        // This is checked after the CLAT branch, so a 192.0.0.x address never
                        // counts as native IPv4.
                        address is Inet4Address -> hasIPv4 = true
                    }
                }
        } catch (e: Exception) {
            FileLog.e(e, false)
        }
        val ipv4DataCentres = listOf(
            "149.154.175.50",
            "149.154.167.51"
        )
        // Example: an IPv6 network with a 192.0.0.x CLAT address probes all four hosts, while IPv6
        // without any IPv4 probes only the two IPv6 hosts.
        return when {
            hasIPv6 && hasClat -> ipv4DataCentres + IPV6_DATA_CENTRES
            // If no address was found, or enumeration threw, all flags stay false and the IPv4
            // hosts are used.
            hasIPv6 && !hasIPv4 -> IPV6_DATA_CENTRES
            else -> ipv4DataCentres
        }
    }

    /**
     * Each host gets its own TunnelHealthProbe, so when the budget timeout disposes the zip,
     * cancel reaches every probe still in flight.
     */
    private fun probeDataCentre(host: String): Single<TunnelHealthProbe.Result> {
        val probe = TunnelHealthProbe()
        return Single.fromCallable { probe.probeDirect(System.getProperty(DC_ADDRESS_PROPERTY, host)!!) }
            .doOnDispose(probe::cancel)
            .subscribeOn(schedulersProvider.newThread())
    }

    /** Maps raw probes + the control probe to the final [DirectProbeOutcome]. */
    private fun classify(
        network: String,
        hosts: List<String>,
        results: List<TunnelHealthProbe.Result>,
        control: Boolean
    ): DirectProbeOutcome {
        // The branch order is the rule. One live data-centre passes even if the control failed,
        // and FAIL is reachable only after the control answered.
        val outcome = when {
            !AppNetwork.isOn(network) -> DirectProbeOutcome.INCONCLUSIVE
            results.any { it.alive } -> DirectProbeOutcome.PASS
            !control -> DirectProbeOutcome.INCONCLUSIVE // backend unreachable as well
            results.any { it.failureClass == "unexpected" } -> DirectProbeOutcome.INCONCLUSIVE // bug signal
            // This is reached only when every result failed. A single failure other than
            // soft_timeout is enough for FAIL.
            results.any { it.failureClass != "soft_timeout" } -> DirectProbeOutcome.FAIL // not only timeouts
            // Every failure here is a soft timeout, which a slow connection can explain.
            ApplicationLoader.isConnectionSlow() -> DirectProbeOutcome.INCONCLUSIVE // slow network, not the path
            else -> DirectProbeOutcome.FAIL
        }
        if (StorageGateway.isLogsEnabled()) {
            // Hosts and results pair by position, matching the zip order.
            taggedTimber.timber.d("${taggedTimber.tagPrefix} $outcome on $network | ${hosts.zip(results).joinToString { (h, r) -> "$h:${r.alive}/${r.failureClass}" }}, control:$control")
        }
        return outcome
    }

}

private const val TAG = "Direct Path Probe"

/** The setting that names where every data-centre is dialled; the data-centre's own host unless it is set. */
private const val DC_ADDRESS_PROPERTY = "app.dc.address"

/** Overall budget for the full parallel probe. */
private const val PROBE_BUDGET_MS = 4500L
