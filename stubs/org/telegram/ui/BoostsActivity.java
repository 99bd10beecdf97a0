// Stand-in for the messenger core's BoostsActivity: in the fork it shows the daily check-in's progress (day of the cycle, ads watched today, time to the next one) (see README).
package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent;
import com.dalsaLix.ui.daily_checkin.DailyCheckInBottomSheet;
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper;

import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus;
import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatusWithReward;
import com.dalsaLix.storage.domain.model.daily_checkin.ImagePacksConfig;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class BoostsActivity extends BaseFragment {

    private DailyCheckInStatus status;
    private final ImagePacksConfig imagePacks;
    private final boolean isFromStart;
    private final boolean isLastAd;
    private final Object openSource;

    /** The daily check-in's progress screen; openSource is where the check-in was opened from (for analytics). */
    public BoostsActivity(DailyCheckInStatus status, ImagePacksConfig imagePacks, boolean isFromStart, boolean isLastAd, Object openSource) {
        this.status = status;
        this.imagePacks = imagePacks;
        this.isFromStart = isFromStart;
        this.isLastAd = isLastAd;
        this.openSource = openSource;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Daily check-in", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        column = page.column;
        bind();
        fragmentView = page.root;
        return fragmentView;
    }

    private LinearLayout column;

    private void bind() {
        AndroidUtilities.cancelRunOnUIThread(tick);
        column.removeAllViews();
        StandInScreen.addRow(column, "Day " + status.getCurrentDay() + " of " + status.getMaxDay(), null);
        StandInScreen.addRow(column, "Ads watched today: " + status.getAdsTodayWatched() + " of " + status.getAdsTodayRequired(), null);
        if (status.getAdsTodayWatched() < status.getAdsTodayRequired()) {
            // The time to the next ad counts down; then the row opens the check-in sheet for the next claim.
            secondsLeft = status.getSecondsUntilNextView();
            nextRow = StandInScreen.addRow(column, "", null);
            tick();
        }
        if (isLastAd) {
            StandInScreen.addRow(column, "Last ad of the cycle", null);
        }
    }

    /** The claim's sheet goes once its refresh has given the helper the new status: the page shows that. */
    @Override
    protected void onDialogDismiss(Dialog dialog) {
        DailyCheckInStatusWithReward current = DailyCheckInHelper.getCurrentStatus();
        if (current != null && !current.getDailyCheckInStatus().equals(status)) {
            status = current.getDailyCheckInStatus();
            bind();
        }
    }

    private int secondsLeft;
    private TextView nextRow;
    private final Runnable tick = this::tick;

    private void tick() {
        if (secondsLeft > 0) {
            nextRow.setText(String.format(java.util.Locale.US, "Next ad in %d:%02d:%02d", secondsLeft / 3600, secondsLeft / 60 % 60, secondsLeft % 60));
            secondsLeft--;
            AndroidUtilities.runOnUIThread(tick, 1000);
        } else {
            nextRow.setText("Claim the next ad");
            nextRow.setOnClickListener(v -> DailyCheckInHelper.getStatus(true, loaded -> showDialog(DailyCheckInBottomSheet.Companion.newInstance(
                loaded.getDailyCheckInStatus(), this, false, openSource instanceof AnalyticsEvent.DailyLineAlertOpened.Source
                    ? (AnalyticsEvent.DailyLineAlertOpened.Source) openSource : AnalyticsEvent.DailyLineAlertOpened.Source.SETTINGS)), null));
        }
    }

    @Override
    public void onFragmentDestroy() {
        AndroidUtilities.cancelRunOnUIThread(tick);
        super.onFragmentDestroy();
    }
}
