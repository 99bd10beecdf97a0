// Stand-in for the messenger core's BlurredBackgroundProviderImpl: the glass colours of the chat screen's panels (see README).
package org.telegram.ui.Components.blur3.drawable.color.impl;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;

public class BlurredBackgroundProviderImpl implements BlurredBackgroundColorProvider {

    private final Theme.ResourcesProvider resourcesProvider;
    private final int colorKey;

    private BlurredBackgroundProviderImpl(Theme.ResourcesProvider resourcesProvider, int colorKey) {
        this.resourcesProvider = resourcesProvider;
        this.colorKey = colorKey;
    }

    public static BlurredBackgroundProviderImpl topPanelChatActivity(Theme.ResourcesProvider resourcesProvider) {
        return new BlurredBackgroundProviderImpl(resourcesProvider, Theme.key_chat_messagePanelBackground);
    }

    @Override
    public int getBackgroundColor() {
        return Theme.multAlpha(Theme.getColor(colorKey, resourcesProvider), 0.85f);
    }
}
