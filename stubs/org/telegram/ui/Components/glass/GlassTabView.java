// Stand-in for the messenger core's GlassTabView: here only the tab icons the attach menu buttons reuse (plain system icons stand in for the animated ones) (see README).
package org.telegram.ui.Components.glass;

public class GlassTabView {

    public enum TabAnimation {
        GALLERY(android.R.drawable.ic_menu_gallery),
        FILES(android.R.drawable.ic_menu_save),
        LOCATION(android.R.drawable.ic_menu_mylocation),
        POLL(android.R.drawable.ic_menu_sort_by_size),
        MUSIC(android.R.drawable.ic_media_play),
        CONTACTS(android.R.drawable.ic_menu_myplaces),
        CHECKLIST(android.R.drawable.ic_menu_agenda),
        ARTICLE(android.R.drawable.ic_menu_edit),
        GRAM(android.R.drawable.ic_menu_send);

        public final int iconToFilled;

        TabAnimation(int iconToFilled) {
            this.iconToFilled = iconToFilled;
        }
    }
}
