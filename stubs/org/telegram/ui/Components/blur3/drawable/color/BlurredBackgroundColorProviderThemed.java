// Stand-in for the messenger core's BlurredBackgroundColorProviderThemed: a glass background colour from a palette key (see README).
package org.telegram.ui.Components.blur3.drawable.color;

import org.telegram.ui.ActionBar.Theme;

public class BlurredBackgroundColorProviderThemed implements BlurredBackgroundColorProvider {

    private final Theme.ResourcesProvider resourcesProvider;
    private final int colorKey;

    public BlurredBackgroundColorProviderThemed(Theme.ResourcesProvider resourcesProvider, int colorKey) {
        this.resourcesProvider = resourcesProvider;
        this.colorKey = colorKey;
    }

    @Override
    public int getBackgroundColor() {
        return Theme.multAlpha(Theme.getColor(colorKey, resourcesProvider), 0.9f);
    }
}
