// Stand-in for the messenger core's DarkBlueThemeResourcesProvider: the dark colours of menus drawn over video (see README).
package org.telegram.ui;

import org.telegram.ui.ActionBar.Theme;

public class DarkBlueThemeResourcesProvider implements Theme.ResourcesProvider {

    @Override
    public int getColor(int key) {
        if (key == Theme.key_windowBackgroundWhite || key == Theme.key_dialogBackground || key == Theme.key_actionBarDefaultSubmenuBackground) {
            return 0xff1c2229;
        }
        if (key == Theme.key_windowBackgroundWhiteBlackText || key == Theme.key_dialogTextBlack) {
            return 0xffffffff;
        }
        if (key == Theme.key_windowBackgroundWhiteGrayIcon) {
            return 0xffb9c2cc;
        }
        return Theme.getColor(key);
    }
}
