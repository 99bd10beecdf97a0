/*
 * Maps a StableConnectionStatus and live readings (ping, uptime, VPN flag, proxy route) to one
 * immutable description of the hero display, through the companion factory of. Each status picks a
 * fixed icon, title, subtitle, button and footer, while pingValue and duration turn raw numbers
 * into stat values or None. Each stat pairs a caption with a StatValue, which the display has to
 * handle as one of four kinds: uptime, ping, a text resource, or no value.
 */
package com.dalsaLix.model.proxy

import android.annotation.SuppressLint
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import java.util.concurrent.TimeUnit
import org.telegram.messenger.R

/**
 * Visual state for the "Always stable" hero display: icon, copy, two stat
 * counters, the action button and an optional footer.
 * Connecting has empty stats.
 */
data class StableConnectionHeroState(
    private val status: StableConnectionStatus,
    @field:DrawableRes val iconRes: Int,
    @field:StringRes val titleRes: Int,
    @field:StringRes val subtitleRes: Int,
    val firstStat: Stat,
    val secondStat: Stat,
    val button: Button,
    @field:StringRes val footerRes: Int?,
) {

    /**
     * INVITE is used for DIRECT, CONNECTING and THROUGH_IME, TRY_AGAIN for RESTRICTED, and TURN_ON
     * for OFF.
     */
    enum class Button { INVITE, TRY_AGAIN, TURN_ON }

    /**
     * The caption resource is always set, even when the value is None, so the label can show
     * without a number.
     */
    data class Stat(
        val value: StatValue,
        @field:StringRes val labelRes: Int,
    )

    /**
     * Sealed, so a when over a value must cover Duration, Ping, Text and None.
     */
    sealed interface StatValue {
        // Uptime split into days, hours and minutes.
        data class Duration(val days: Long, val hours: Long, val minutes: Long) : StatValue

        // Ping in milliseconds.
        data class Ping(val ms: Int) : StatValue

        // Text label, e.g. the route kind.
        @SuppressLint("SupportAnnotationUsage")
        data class Text(@field:StringRes val res: Int) : StatValue

        // No value (connecting, restricted, or an unknown ping).
        object None : StatValue
    }

    companion object {
        /**
         * Uses only the readings each status needs: DIRECT and OFF use pingMs and routeViaProxy,
         * THROUGH_IME uses uptimeMs, RESTRICTED uses vpnActive, and CONNECTING uses none.
         */
        fun of(
            status: StableConnectionStatus,
            pingMs: Int,
            uptimeMs: Long,
            vpnActive: Boolean,
            routeViaProxy: Boolean,
        ): StableConnectionHeroState {
            // Built for every status, but read only by the DIRECT and OFF branches.
            val routeStat = StatValue.Text(
                if (routeViaProxy) {
                    R.string.stable_connection_hero_route_proxy
                } else {
                    R.string.stable_connection_hero_route_direct
                }
            )
            // The when over the enum has no else branch, so adding a status will not compile until
            // a branch is added here.
            return when (status) {
                StableConnectionStatus.DIRECT -> StableConnectionHeroState(
                    status = status,
                    iconRes = R.drawable.fork_ic_stable_connection_all_good_direct,
                    titleRes = R.string.stable_connection_hero_direct_title,
                    subtitleRes = R.string.stable_connection_hero_direct_subtitle,
                    firstStat = Stat(pingValue(pingMs), R.string.stable_connection_hero_stat_ping),
                    secondStat = Stat(routeStat, R.string.stable_connection_hero_stat_route),
                    button = Button.INVITE,
                    footerRes = R.string.stable_connection_hero_invite_footer,
                )
                // Reuses the DIRECT icon and invite button, but both stats are None while keeping
                // their ping and route captions.
                StableConnectionStatus.CONNECTING -> StableConnectionHeroState(
                    status = status,
                    iconRes = R.drawable.fork_ic_stable_connection_all_good_direct,
                    titleRes = R.string.stable_connection_status_connecting,
                    subtitleRes = R.string.stable_connection_hero_connecting_subtitle,
                    firstStat = Stat(StatValue.None, R.string.stable_connection_hero_stat_ping),
                    secondStat = Stat(StatValue.None, R.string.stable_connection_hero_stat_route),
                    button = Button.INVITE,
                    footerRes = R.string.stable_connection_hero_invite_footer,
                )
                // Uptime of zero or below gives None rather than a zero-minute duration.
                StableConnectionStatus.THROUGH_IME -> StableConnectionHeroState(
                    status = status,
                    iconRes = R.drawable.fork_ic_stable_connection_on_with_save_traffic,
                    titleRes = R.string.stable_connection_hero_through_ime_title,
                    subtitleRes = R.string.stable_connection_hero_through_ime_subtitle,
                    firstStat = Stat(
                        value = if (uptimeMs > 0) duration(uptimeMs) else StatValue.None,
                        labelRes = R.string.stable_connection_hero_stat_without_drops,
                    ),
                    secondStat = Stat(
                        StatValue.Text(R.string.stable_connection_hero_route_through_ime),
                        R.string.stable_connection_hero_stat_route,
                    ),
                    button = Button.INVITE,
                    footerRes = R.string.stable_connection_hero_invite_footer,
                )
                // Both stats are None, and the second caption uses the item title string instead
                // of the route label.
                StableConnectionStatus.RESTRICTED -> StableConnectionHeroState(
                    status = status,
                    iconRes = R.drawable.fork_ic_stable_connection_restricted,
                    titleRes = R.string.stable_connection_hero_restricted_title,
                    subtitleRes = if (vpnActive) {
                        R.string.stable_connection_hero_restricted_vpn_subtitle
                    } else {
                        R.string.stable_connection_hero_restricted_subtitle
                    },
                    firstStat = Stat(
                        StatValue.None,
                        R.string.stable_connection_hero_stat_directly,
                    ),
                    secondStat = Stat(StatValue.None, R.string.stable_connection_item_title),
                    button = Button.TRY_AGAIN,
                    footerRes = R.string.stable_connection_hero_restricted_footer,
                )
                // OFF still reports ping and route like DIRECT, but it is the only branch with a
                // null footer.
                StableConnectionStatus.OFF -> StableConnectionHeroState(
                    status = status,
                    iconRes = R.drawable.fork_ic_stable_connection_off,
                    titleRes = R.string.stable_connection_hero_off_title,
                    subtitleRes = R.string.stable_connection_hero_off_subtitle,
                    firstStat = Stat(pingValue(pingMs), R.string.stable_connection_hero_stat_ping),
                    secondStat = Stat(routeStat, R.string.stable_connection_hero_stat_route),
                    button = Button.TURN_ON,
                    footerRes = null,
                )
            }
        }

        /**
         * Zero or negative ping counts as unknown: 0 gives None, 45 gives Ping(45).
         */
        private fun pingValue(pingMs: Int): StatValue =
            if (pingMs > 0) StatValue.Ping(pingMs) else StatValue.None

        /**
         * Public, so callers can format uptime the same way outside of.
         */
        fun duration(uptimeMs: Long): StatValue.Duration {
            // Negative input is clamped to 0, and toMinutes truncates, so 119999 ms becomes 1
            // minute.
            val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(uptimeMs.coerceAtLeast(0L))
            val days = totalMinutes / (24 * 60)
            val hours = (totalMinutes % (24 * 60)) / 60
            val minutes = totalMinutes % 60
            // Only the two largest units are shown.
            return when {
                // For example, 90,061,000 ms is 1501 minutes, which gives days 1, hours 1 and
                // minutes 1, so the result is Duration(1, 1, 0).
                days > 0 -> StatValue.Duration(days, hours, 0)
                // For example, 125 minutes gives Duration(0, 2, 5).
                hours > 0 -> StatValue.Duration(0, hours, minutes)
                else -> StatValue.Duration(0, 0, minutes)
            }
        }
    }
}
