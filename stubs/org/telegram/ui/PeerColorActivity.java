// Stand-in for the messenger core's PeerColorActivity: the screen where the account picks its name colour (and, in the fork, its profile mark) (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark;
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon;
import com.dalsaLix.ui.profile_mark.PeerColorPresenter;
import com.dalsaLix.ui.profile_mark.ProfileMarkSettingsView;

import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import org.telegram.ui.ActionBar.BaseFragment;

public class PeerColorActivity extends BaseFragment implements ProfileMarkSettingsView {

    private final boolean profileMarkMode;

    public PeerColorActivity(long dialogId) {
        this(false);
    }

    private PeerColorActivity(boolean profileMarkMode) {
        this.profileMarkMode = profileMarkMode;
    }

    /** The screen opened from the premium settings to pick the profile mark. */
    public static PeerColorActivity newInstanceForProfileMark(BaseFragment parent) {
        return new PeerColorActivity(true);
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, profileMarkMode ? "Profile mark" : "Name color", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        marks = page.column;
        fragmentView = page.root;
        if (profileMarkMode) {
            presenter = KoinJavaComponent.get(PeerColorPresenter.class);
            presenter.attachView(this);
            presenter.loadProfileMark();
        }
        return fragmentView;
    }

    private LinearLayout marks;
    private PeerColorPresenter presenter;
    private List<ProfileMarkIcon> icons = new ArrayList<>();
    private ProfileMark chosen = new ProfileMark();
    private ProfileMark applying;

    @Override
    public void onFragmentDestroy() {
        if (presenter != null) {
            presenter.detachView(this);
            presenter.onDestroy();
        }
        super.onFragmentDestroy();
    }

    /** The marks, one row each (the chosen one ticked), and a row that takes the mark off; a tap saves that choice. */
    @Override
    public void onProfileMarkLoaded(List<ProfileMarkIcon> icons, ProfileMark profileMark) {
        this.icons = icons;
        chosen = profileMark;
        showMarks();
    }

    private void showMarks() {
        marks.removeAllViews();
        StandInScreen.addRow(marks, (chosen.isEnabled() ? "" : "✓ ") + "No mark", v -> apply(new ProfileMark(false, chosen.getId(), chosen.getPosition(), 0L, false, null)));
        for (ProfileMarkIcon icon : icons) {
            boolean on = chosen.isEnabled() && icon.getId().equals(chosen.getId());
            StandInScreen.addRow(marks, (on ? "✓ " : "") + icon.getId(), v -> apply(new ProfileMark(true, icon.getId(), chosen.getPosition(), 0L, false, null)));
        }
    }

    private void apply(ProfileMark mark) {
        applying = mark;
        presenter.applyProfileMark(mark);
    }

    @Override
    public void onProfileMarkApplied() {
        chosen = applying;
        showMarks();
    }

    @Override
    public void onProfileMarkApplyingError() {
        showMarks();
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorBulletin(String message) {
        showToast(message);
    }

    @Override
    public void showLoadingDialog(boolean show, boolean cancellable, Disposable disposable) {
    }
}
