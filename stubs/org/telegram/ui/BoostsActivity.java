// Stand-in for the messenger core's BoostsActivity: in the fork it shows the daily check-in's progress (day of the cycle, ads watched today, time to the next one) (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInStatus;
import com.dalsaLix.storage.domain.model.daily_checkin.ImagePacksConfig;

import org.telegram.ui.ActionBar.BaseFragment;

public class BoostsActivity extends BaseFragment {

    private final DailyCheckInStatus status;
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
        StandInScreen.addRow(page.column, "Day " + status.getCurrentDay() + " of " + status.getMaxDay(), null);
        StandInScreen.addRow(page.column, "Ads watched today: " + status.getAdsTodayWatched() + " of " + status.getAdsTodayRequired(), null);
        if (status.getSecondsUntilNextView() > 0) {
            int s = status.getSecondsUntilNextView();
            StandInScreen.addRow(page.column, String.format(java.util.Locale.US, "Next ad in %d:%02d:%02d", s / 3600, s / 60 % 60, s % 60), null);
        }
        if (isLastAd) {
            StandInScreen.addRow(page.column, "Last ad of the cycle", null);
        }
        fragmentView = page.root;
        return fragmentView;
    }
}
