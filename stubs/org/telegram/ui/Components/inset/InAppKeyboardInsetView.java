// Stand-in for the messenger core's InAppKeyboardInsetView: a view that follows the navigation bar and the in-app keyboard's height (see README).
package org.telegram.ui.Components.inset;

public interface InAppKeyboardInsetView {
    void applyNavigationBarHeight(int bottomInset);

    void applyInAppKeyboardAnimatedHeight(float height);
}
