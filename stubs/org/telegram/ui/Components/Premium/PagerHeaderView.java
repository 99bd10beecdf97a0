// Stand-in for the messenger core's PagerHeaderView: a premium pager header that follows the page offset (see README).
package org.telegram.ui.Components.Premium;

public interface PagerHeaderView {
    void setOffset(float translationX);
}
