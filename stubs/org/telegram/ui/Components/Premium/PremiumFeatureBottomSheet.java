// Stand-in for the messenger core's PremiumFeatureBottomSheet: shows one premium feature and a button to the premium screen; a fork
// feature's page is headed by the fork's pager header (ForkPremiumPagerHeaderView) (see README).
package org.telegram.ui.Components.Premium;

import android.widget.LinearLayout;

import com.dalsaLix.fork.enums.ForkPremiumFeatureData;
import com.dalsaLix.ui.custom.ForkPremiumPagerHeaderView;

import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class PremiumFeatureBottomSheet extends BottomSheet {

    public final int startType;
    private final BaseFragment baseFragment;
    private boolean forkUpsellEnabled = true;
    /** Runs instead of opening the premium screen, when set: a Runnable or the fork's no-argument callback (its invoke()). */
    public Object onOpenPremiumScreenAction;

    public PremiumFeatureBottomSheet(BaseFragment fragment, int startType, boolean onlySelectedType) {
        this(fragment, startType, onlySelectedType, null);
    }

    /**
     * onlySelectedType is ignored: the sheet shows one fixed page for any type, where the core's
     * sheet pages through the premium features.
     */
    public PremiumFeatureBottomSheet(BaseFragment fragment, int startType, boolean onlySelectedType, Theme.ResourcesProvider resourcesProvider) {
        super(fragment.getParentActivity(), false, resourcesProvider != null ? resourcesProvider : fragment.getResourceProvider());
        this.baseFragment = fragment;
        this.startType = startType;
    }

    public void setForkUpsellEnabled(boolean enabled) {
        forkUpsellEnabled = enabled;
    }

    @Override
    public void show() {
        LinearLayout body = PremiumSheets.body(getContext(), resourcesProvider, "Premium feature",
                "This feature is part of Premium.", forkUpsellEnabled ? "Get Premium" : null, () -> {
                    dismiss();
                    if (onOpenPremiumScreenAction instanceof Runnable) {
                        ((Runnable) onOpenPremiumScreenAction).run();
                    } else if (onOpenPremiumScreenAction != null) {
                        for (Class<?> type : onOpenPremiumScreenAction.getClass().getInterfaces()) {
                            try {
                                type.getMethod("invoke").invoke(onOpenPremiumScreenAction);
                                break;
                            } catch (ReflectiveOperationException ignored) {
                            }
                        }
                    } else {
                        PremiumSheets.openPremiumScreen(baseFragment, "feature_" + startType);
                    }
                });
        if (ForkPremiumFeatureData.isForkFeatureType(startType)) {
            body.addView(new ForkPremiumPagerHeaderView(getContext()), 0, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 160));
        }
        setCustomView(body);
        super.show();
    }
}
