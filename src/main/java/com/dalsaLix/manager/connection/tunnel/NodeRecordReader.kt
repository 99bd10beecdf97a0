package com.dalsaLix.manager.connection.tunnel

import com.dalsaLix.storage.data.network.node.NodeRecordParser
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * One call from a slot record to dialable candidates — parse, verify, explode.
 *
 * Ignored and rejected records both read as empty; the reason lands in the log either way.
 */
internal object NodeRecordReader : KoinComponent {
    private val parser: NodeRecordParser by inject()

    private val taggedTimber = TaggedTimber("Node Records")

    /**
     * Per record, not flattened: one list of valid candidates for each input record.
     *
     * [parser] defaults to the instance from the root Koin scope.
     */
    fun readEach(
        records: List<String>,
        source: String,
        privateMode: Boolean,
        parser: NodeRecordParser = this.parser,
    ): List<List<TunnelNode>> {
        var ignored = 0
        var rejected = 0

        // One group per record, in input order. An accepted card whose candidates all fail isValid
        // gives an empty group, yet counts as neither ignored nor refused.
        val groups = records.map { text ->
            when (val result = parser.parse(text)) {
                is NodeRecordParser.Result.Accepted ->
                    result.card.toTunnelNodes(privateMode).filter { it.isValid }
                is NodeRecordParser.Result.Ignored -> {
                    ignored++
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} $source: record ignored | ${result.reason}")
                    }
                    emptyList()
                }
                is NodeRecordParser.Result.Rejected -> {
                    rejected++
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.e("${taggedTimber.tagPrefix} $source: record refused | ${result.reason}")
                    }
                    emptyList()
                }
            }
        }

        val nodes = groups.sumOf { it.size }
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} $source: ${records.size} records -> " +
                    "$nodes candidates (ignored:$ignored, refused:$rejected, private:$privateMode)",
            )
        }
        // Records were refused and none verified: report it.
        if (nodes == 0 && rejected > 0)
            // Fires only when no candidate survived and at least one record was refused. Empty
            // input or all-ignored records raise nothing.
            SentryHelper.captureIssue(
                "node_records_all_rejected",
                "no node record from $source verified",
                mapOf(
                    "source" to source, "records" to "${records.size}",
                    "refused" to "$rejected",
                ),
            )
        // Groups keep duplicates; read de-duplicates by fingerprint after flattening.
        return groups
    }

    /** The flattened contract: every verified, valid candidate, de-duplicated. */
    fun read(
        records: List<String>,
        source: String,
        privateMode: Boolean,
        parser: NodeRecordParser = this.parser,
    ): List<TunnelNode> =
        readEach(records, source, privateMode, parser)
            .flatten()
            .distinctBy { it.fingerprint() }
}
