// Stand-in for the messenger core's AudioPlayerAlert: the music player sheet; no player engine here, it shows its title only (see README).
package org.telegram.ui.Components;

import android.content.Context;

import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class AudioPlayerAlert extends BottomSheet {

    public AudioPlayerAlert(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, true, resourcesProvider);
        setTitle("Music", true);
    }
}
