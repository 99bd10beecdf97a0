// Stand-in for the messenger core's Switch: an on/off toggle (a framework Switch painted with palette keys) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.content.res.ColorStateList;

import org.telegram.ui.ActionBar.Theme;

public class Switch extends android.widget.Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Switch view, boolean isChecked);
    }

    private OnCheckedChangeListener listener;

    public Switch(Context context) {
        this(context, null);
    }

    /**
     * resourcesProvider is ignored here; the real Switch takes its colours through it.
     */
    public Switch(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setColors(Theme.key_switchTrack, Theme.key_switchTrackChecked, Theme.key_windowBackgroundWhite, Theme.key_windowBackgroundWhite);
        super.setOnCheckedChangeListener((button, isChecked) -> {
            if (listener != null) {
                listener.onCheckedChanged(this, isChecked);
            }
        });
    }

    public void setColors(int track, int trackChecked, int thumb, int thumbChecked) {
        int[][] states = {{android.R.attr.state_checked}, {}};
        setTrackTintList(new ColorStateList(states, new int[]{Theme.getColor(trackChecked), Theme.getColor(track)}));
        setThumbTintList(new ColorStateList(states, new int[]{Theme.getColor(thumbChecked), Theme.getColor(thumb)}));
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /** Which icon the thumb draws (0: none); the stand-in's framework thumb draws none. */
    public void setDrawIconType(int type) {
    }

    /**
     * animated is ignored here; the real Switch animates the change when asked.
     */
    public void setChecked(boolean checked, boolean animated) {
        setChecked(checked);
    }
}
