// Stand-in for the messenger core's GLIconRenderer: holds the gradient placement the premium icon screen sets; nothing is rendered with GL here (see README).
package org.telegram.ui.Components.Premium.GLIcon;

public class GLIconRenderer {
    public boolean shouldSkipStarInit;
    public float gradientScaleX = 1f;
    public float gradientScaleY = 1f;
    public float gradientStartX;
    public float gradientStartY;

    // Nothing is drawn with GL here, so there are no colours to reload from the theme.
    public void updateColors() {
    }
}
