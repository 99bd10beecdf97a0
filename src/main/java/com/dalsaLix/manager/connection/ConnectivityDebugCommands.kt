/*
 * Registers one broadcast receiver per entry in the command table, but only in debug or external
 * debug builds. Each receiver hands the received intent to a fresh thread that runs the matching
 * lambda. The result string, or the failure message, is logged only when logging is enabled. The
 * commands pass intent extras straight to StableConnectionManager, the DNS node channel or the
 * debug report, so each one's effect lives in those calls.
 */
package com.dalsaLix.manager.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.dalsaLix.fork.extensions.isDebugBuild
import com.dalsaLix.fork.extensions.isExternalDebugBuild
import com.dalsaLix.manager.connection.tunnel.NodeRecordReader
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber

/**
 * Broadcast commands for exercising the connectivity features by hand, registered in
 * debug builds only. Each command listens on `<package name>.<command>`, runs on its
 * own thread and logs its answer under the "Connectivity Debug" tag.
 */
object ConnectivityDebugCommands {

    /**
     * Shared by both the success and the failure log lines, so every command's output carries the
     * same tag prefix.
     */
    private val taggedTimber = TaggedTimber("Connectivity Debug")

    private val COMMANDS: Map<String, (Intent) -> String> = mapOf(
        // Forces the feature on, or off with `mode=off`.
        "CONN_FORCE" to {
            // Any value other than exactly "off", including a missing extra, turns the feature on,
            // so both `mode=on` and no extra at all give true.
            val forced = it.getStringExtra("mode") != "off"
            StableConnectionManager.setDebugForcedEnabled(forced)
            "feature forced: $forced"
        },

        // Adds a node from the `link` extra.
        "CONN_NODE" to {
            // A missing extra becomes an empty string through orEmpty, so the manager always
            // receives a non-null link and its answer decides the reply.
            if (StableConnectionManager.addDebugNode(it.getStringExtra("link").orEmpty())) {
                "node accepted"
            } else {
                "node refused"
            }
        },

        "CONN_RESET" to {
            StableConnectionManager.clearPublicNodes()
            "public nodes forgotten"
        },

        // Fetches the node records over DNS and counts the usable ones.
        "CONN_DNS" to {
            val records = PublicNodeDnsChannel.fetchRecords()
            // The count comes only from what NodeRecordReader returns, not from the raw record
            // list.
            val candidates = NodeRecordReader.read(records, "dns", false)
            if (candidates.isEmpty()) {
                "DNS gave no usable node"
            } else {
                "DNS gave ${candidates.size} candidates"
            }
        },

        "CONN_REPORT" to {
            "\n" + ConnectivityDebugReport.build()
        },

        "CONN_VERDICTS_CLEAR" to {
            StableConnectionManager.clearVerdicts()
            "network verdicts cleared"
        },

        "CONN_FIRST_HELP" to {
            StableConnectionManager.debugResetFirstHelp()
            "first help sheet due again"
        },

        // Sets the tunnel days from the `days` extra.
        "CONN_INVITE" to {
            // A missing `days` extra reads as 0, and 0 is passed on unchanged rather than being
            // treated as "no change".
            val days = it.getIntExtra("days", 0)
            StableConnectionManager.debugSetTunnelDays(days)
            "tunnel days set to $days"
        }
    )

    fun register(context: Context) {
        if (!isDebugBuild() && !isExternalDebugBuild()) return

        for ((name, onCommand) in COMMANDS) {
            // The action is the package name, a dot and the map key, for example
            // `<package>.CONN_RESET`.
            register(context, "${context.packageName}.$name") { intent ->
                Thread {
                    runCatching { onCommand(intent) }
                        .onSuccess { if (StorageGateway.isLogsEnabled()) {
                            taggedTimber.timber.d("${taggedTimber.tagPrefix} $name -> $it") } }
                        .onFailure { error ->
                            if (StorageGateway.isLogsEnabled()) {
                                taggedTimber.timber.e("${taggedTimber.tagPrefix} $name failed: ${error.message}") }
                        }
                }.start()
            }
        }

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${COMMANDS.size} debug commands listening on ${context.packageName}.*") }
    }

    /**
     * Each receiver matches exactly one action string and ignores a null intent.
     */
    private fun register(context: Context, action: String, onCommand: (Intent) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent?) {
                intent?.let(onCommand)
            }
        }

        // The export flag argument exists from Android 13 on. Earlier releases only have the
        // two-argument overload, which is why the lint warning is suppressed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, IntentFilter(action))
        }
    }
}
