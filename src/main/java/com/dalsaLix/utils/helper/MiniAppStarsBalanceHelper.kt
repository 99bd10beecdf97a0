/*
 * Answers a mini-app's Stars balance query with at most one published event per request that
 * carries a usable req_id. handleGetStarsBalance parses the id, checks the calling bot against the
 * allowlist, then sends getStarsStatus for the account. The response callback moves to the UI
 * thread before it publishes success or failure. reportFailure logs failures and forwards only
 * some of them to Sentry, and failedEvent builds the failure payload both failure paths share. No
 * state is kept between calls; each reply is matched to its request only by the echoed req_id.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import io.sentry.SentryLevel
import org.json.JSONException
import org.json.JSONObject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.Utilities
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_stars

/**
 * Mini-app surface of Ime Stars balance.
 *
 * Flow:
 *  1. Mini-app calls `ime_get_stars_balance` with a `req_id`.
 *  2. Allowlist check against the whitelisted bot ids.
 *  3. Native calls `payments.getStarsStatus`, then on success publishes
 *     `ime_stars_balance` with the user's current Stars balance.
 *
 * The request id correlates asynchronous JS callbacks per mini-app call.
 * Failures publish `ime_stars_balance_failed`.
 */
object MiniAppStarsBalanceHelper {

    private val taggedTimber =
        TaggedTimber("MiniAppStars")

    /**
     * @param data raw JSON string sent by the mini-app (`{ "req_id": "..." }`).
     * @param publish invoked at most once with a `ime_stars_balance*` event.
     */
    @JvmStatic
    fun handleGetStarsBalance(
        account: Int,
        user: TLRPC.User?,
        data: String?,
        publish: Utilities.Callback2<String, JSONObject>
    ) {
        val reqId = parseReqId(data)
        // Without a req_id the mini-app cannot match a reply, so this is the only path where
        // publish is never called, not even with a failure.
        if (reqId == null) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.w("${taggedTimber.tagPrefix} ime_get_stars_balance: no req_id to answer, ignoring")
            }
            return
        }

        // A null user gives a null botId, which is handled the same as a bot missing from the
        // allowlist.
        val botId = user?.id
        if (botId == null ||
            !AppConfiguration.Bots.getWhitelistedBotIds().contains(botId)
        ) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} ime_get_stars_balance: bot not allowlisted | bot_id=$botId")
            }
            publish.run("ime_stars_balance_failed", failedEvent(reqId, "bot_not_allowed"))
            return
        }

        val req = TL_stars.TL_payments_getStarsStatus()
        // The Stars status requested is the signed-in user's own, not the bot's; the bot id only
        // gates access.
        req.peer = TLRPC.TL_inputPeerSelf()

        // The response callback is wrapped in runOnUIThread, so publish is always invoked on the
        // UI thread whatever thread delivers the result.
        ConnectionsManager.getInstance(account).sendRequest(
            req,
            { response, error ->
                AndroidUtilities.runOnUIThread {
                    // A null response, or one of any other type, goes to the failure branch even
                    // when error is null.
                    val balance = (response as? TL_stars.StarsStatus)?.balance
                    if (balance != null) {
                        publish.run(
                            "ime_stars_balance",
                            JSONObject().put("req_id", reqId).put("balance", balance.toDouble())
                        )
                    } else {
                        // The server's error text is preferred; an empty text falls back to the
                        // code, e.g. code 400 with an empty text gives "rpc_error_400", and no
                        // error at all gives "unexpected_response".
                        val reason = error?.text?.takeIf { it.isNotEmpty() }
                            ?: if (error != null) "rpc_error_${error.code}" else "unexpected_response"
                        reportFailure(reason, error?.code, botId)
                        publish.run("ime_stars_balance_failed", failedEvent(reqId, reason))
                    }
                }
            },
            ConnectionsManager.RequestFlagFailOnServerErrors
        )
    }

    private fun reportFailure(reason: String, code: Int?, botId: Long) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.w("${taggedTimber.tagPrefix} ime_get_stars_balance failed | reason=$reason code=$code bot_id=$botId")
        }
        // Flood waits, unauthorized and internal (negative) codes are not reported
        if (reason.startsWith("FLOOD_WAIT") || (code != null && (code < 0 || code == 401))) return
        SentryHelper.captureIssue(
            type = "mini_app_stars_balance_failed",
            message = "Mini-app Stars balance request failed",
            tags = mapOf(
                "reason" to reason,
                "error_code" to (code?.toString() ?: "none"),
                "bot_id" to botId.toString()
            ),
            level = SentryLevel.WARNING
        )
    }

    internal fun parseReqId(data: String?): String? {
        // Null or empty input returns before any JSON parsing is attempted.
        if (data.isNullOrEmpty()) return null
        return try {
            (JSONObject(data).opt("req_id") as? String)?.takeIf { it.isNotEmpty() }
        } catch (e: JSONException) {
            null
        }
    }

    private fun failedEvent(reqId: String?, reason: String): JSONObject {
        return JSONObject()
            .put("req_id", reqId)
            .put("reason", reason)
    }
}
