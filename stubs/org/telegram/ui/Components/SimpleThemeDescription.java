// Stand-in for the messenger core's SimpleThemeDescription: theme descriptions that rerun one callback for a set of keys (see README).
package org.telegram.ui.Components;

import org.telegram.ui.ActionBar.ThemeDescription;

import java.util.ArrayList;

public class SimpleThemeDescription {

    public static ArrayList<ThemeDescription> createThemeDescriptions(ThemeDescription.ThemeDescriptionDelegate delegate, int... keys) {
        ArrayList<ThemeDescription> list = new ArrayList<>();
        for (int key : keys) {
            list.add(new ThemeDescription(null, 0, delegate, key));
        }
        return list;
    }
}
