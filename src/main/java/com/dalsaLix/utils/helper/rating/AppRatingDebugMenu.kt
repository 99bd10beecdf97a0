/*
 * Shows a debug bottom sheet for the app rating flow, where each entry hands off to a debug hook
 * on AppRatingHelper and reports back with a toast. The state entry reads the helper's debug state
 * and config, then runs AppRatingSchedule on them to show whether a prompt is due now and when it
 * next falls due. The shift entry first asks for a day count in a text dialog and sends it on only
 * if it parses as an Int. The review entry waits for a ReviewLaunchResult callback and turns it
 * into readable text.
 */
package com.dalsaLix.utils.helper.rating

import android.widget.Toast

import com.dalsaLix.model.dialog.EditTextDialogModel
import com.dalsaLix.storage.data.manager.review.ReviewLaunchResult
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.rating.AppRatingSchedule
import com.dalsaLix.utils.dialogs.DialogUtils

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale

import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.BottomSheet

object AppRatingDebugMenu {

    @JvmStatic
    fun show(fragment: BaseFragment) {
        // If the fragment has no context, the method returns without showing anything.
        val context = fragment.context ?: return

        // The position of each label is the index the when below matches on, so reordering this
        // array means renumbering those branches.
        val items = arrayOf<CharSequence>(
            "Show state",
            "Shift dates N days back",
            "Reset state",
            "Show banner now",
            "Launch Google window"
        )

        fragment.showDialog(
            BottomSheet.Builder(context, false, fragment.resourceProvider)
                .setTitle("App Rating Debug")
                .setItems(items) { _, which ->
                    when (which) {
                        0 -> showState(fragment)
                        1 -> showShiftDialog(fragment)
                        2 -> {
                            AppRatingHelper.debugReset()
                            toast("Rating state reset")
                        }
                        3 -> {
                            AppRatingHelper.debugShowBanner()
                            toast("The banner shows on the chat list")
                        }
                        4 -> {
                            AppRatingHelper.debugLaunchReview { result ->
                                toast(result.describe())
                            }
                        }
                    }
                }
                .create()
        )
    }

    private fun showState(fragment: BaseFragment) {
        fragment.showDialog(
            AlertDialog.Builder(fragment.context)
                .setTitle("App Rating State")
                .setMessage(describeState())
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .create()
        )
    }

    private fun showShiftDialog(fragment: BaseFragment) {
        fragment.showDialog(
            DialogUtils.createEditTextAlert(
                fragment,
                EditTextDialogModel(
                    title = "Shift dates back",
                    hint = "Days",
                    cancelButtonText = LocaleController.getString(R.string.Cancel),
                    positiveButtonText = LocaleController.getString(R.string.OK),
                ),
                { value ->
                    val days = value!!.trim().toIntOrNull()
                    // toIntOrNull gives null for blank, non-numeric or out-of-range input such as
                    // "abc" or "3000000000", and then nothing is shifted. A value like "-2" still
                    // passes as -2.
                    if (days == null) {
                        toast("Not a number")
                        return@createEditTextAlert
                    }

                    AppRatingHelper.debugShiftDays(days)
                    toast("Dates shifted $days days back")
                }
            )
        )
    }

    private fun describeState(): String {
        // One snapshot of state and config, plus one now and zone, feeds both schedule calls, so
        // "Due now" and "Next due" agree with each other.
        val state = AppRatingHelper.debugState
        val config = AppRatingHelper.debugConfig
        val now = now()
        val zone = ZoneId.systemDefault()

        return buildString {
            appendLine("Due now: ${AppRatingSchedule.evaluate(state, config, now, zone)}")
            appendLine("Next due: ${formatTime(AppRatingSchedule.nextDueTime(state, config, now, zone))}")
            appendLine("Anchor: ${formatTime(state.anchorTime)}")
            appendLine("Banner step: ${state.promptStep} of ${config.promptDays}, last done ${formatTime(state.promptStepDoneTime)}")
            appendLine("High rating at: ${formatTime(state.positiveTime)}")
            appendLine("Follow-up: cycle ${state.followupCycle}, attempt ${state.followupIndex} of ${config.followupDays}, failures ${state.followupFailures}, last try ${formatTime(state.followupLastTryTime)}")
            appendLine("Disabled (remote config or restricted account): ${config.isDisabled}")
            append("Banner active: ${AppRatingHelper.isBannerActive()}, session: ${AppRatingHelper.debugSessionSeconds} s")
        }
    }

    /**
     * Because this when is an expression, it must cover every ReviewLaunchResult case, so any new
     * case has to be handled here.
     */
    private fun ReviewLaunchResult.describe(): String = when (this) {
        ReviewLaunchResult.Shown -> "Shown (the activity paused)"
        is ReviewLaunchResult.NotShown -> buildString {
            append("Not shown: ")
            append(reason)
            // Each optional part is added only when it is non-null, so a reason "X" with neither
            // part gives "Not shown: X".
            append(activityState?.let { ", $it" } ?: "")
            append(cause?.let { ", $it" } ?: "")
        }
    }

    private fun formatTime(millis: Long?): String {
        // Both null and 0 show as a dash, so an unset time never prints as the epoch.
        if (millis == null || millis == 0L) return "—"

        // No time zone is set on the formatter, so it uses the device default, which matches the
        // systemDefault zone passed to the schedule calls above.
        return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(Date(millis))
    }

    private fun toast(text: String) {
        // The application context is used, so the toast still shows after the dialog or fragment
        // has gone.
        Toast.makeText(ApplicationLoader.applicationContext, text, Toast.LENGTH_LONG).show()
    }
}
