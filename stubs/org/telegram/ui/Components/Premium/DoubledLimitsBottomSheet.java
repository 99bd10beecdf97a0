// Stand-in for the messenger core's DoubledLimitsBottomSheet: lists what premium doubles, with a premium button (the fork's types included) (see README).
package org.telegram.ui.Components.Premium;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;

public class DoubledLimitsBottomSheet extends BottomSheet {

    public final int type;

    private DoubledLimitsBottomSheet(BaseFragment fragment, int type) {
        super(fragment.getParentActivity(), false, fragment.getResourceProvider());
        this.type = type;
        setCustomView(PremiumSheets.body(getContext(), fragment.getResourceProvider(), "Doubled limits",
                "Premium doubles the limits.", "Get Premium", () -> {
                    dismiss();
                    PremiumSheets.openPremiumScreen(fragment, "doubled_limits_" + type);
                }));
    }

    public static DoubledLimitsBottomSheet createForkTypeInstance(BaseFragment fragment, int type) {
        return new DoubledLimitsBottomSheet(fragment, type);
    }
}
