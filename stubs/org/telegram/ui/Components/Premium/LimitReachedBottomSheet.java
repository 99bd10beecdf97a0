// Stand-in for the messenger core's LimitReachedBottomSheet: says a limit is reached and offers premium (the fork's limit types included) (see README).
package org.telegram.ui.Components.Premium;

import android.content.Context;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class LimitReachedBottomSheet extends BottomSheet {

    public final int type;
    protected final BaseFragment parentFragment;
    protected final int currentAccount;

    public LimitReachedBottomSheet(BaseFragment fragment, Context context, int type, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        this.parentFragment = fragment;
        this.type = type;
        this.currentAccount = currentAccount;
        // Shows the same fixed English text for every limit type, while the core's sheet words its
        // text by type.
        setCustomView(PremiumSheets.body(context, resourcesProvider, "Limit reached",
                "You have reached the limit. Premium raises it.", "Increase limit", () -> {
                    dismiss();
                    PremiumSheets.openPremiumScreen(parentFragment, "limit_" + type);
                }));
    }
}
