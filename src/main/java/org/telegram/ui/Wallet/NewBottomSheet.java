/*
 * A recycler-based sheet whose only list item is the container view it is given, with the sheet
 * background color also painted in the navigation bar area below it. The constructor applies
 * colors and then calls adapter.update(false), which needs createAdapter to have run by then.
 * onSheetTop records the sheet's top edge, and mainContainerDispatchDraw uses it to fill down to
 * the window's bottom. show() switches the window to edge-to-edge, then sets the nav bar color and
 * its light or dark style from the same background color.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BottomSheetWithRecyclerListView;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;

public class NewBottomSheet extends BottomSheetWithRecyclerListView implements Theme.Colorable {

    /**
     * Assigned in createAdapter; fillItems supplies its single item.
     */
    private UniversalAdapter adapter;
    private ViewGroup container;
    /**
     * The last top reported by onSheetTop, read by mainContainerDispatchDraw.
     */
    private float sheetTop;
    private final Paint navigationBarPaint = new Paint();

    public NewBottomSheet(Context context, ViewGroup container, Theme.ResourcesProvider resourcesProvider) {
        super(context, null, true, false, false, resourcesProvider);

        this.topPadding = 0.1f;
        this.container = container;

        recyclerListView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);

        updateColors();

        // Builds the list from fillItems; this fails if createAdapter has not yet set the adapter.
        adapter.update(false);
    }

    /**
     * Non-final hook for the background color; updateColors and show() both read it.
     */
    protected int getSheetBackgroundColor() {
        return getThemedColor(Theme.key_windowBackgroundGray);
    }

    @Override
    public void updateColors() {
        final int backgroundColor = getSheetBackgroundColor();
        navigationBarPaint.setColor(backgroundColor);
        setBackgroundColor(backgroundColor);
        fixNavigationBar(backgroundColor);

        // The embedded container is invalidated so it redraws against the new color.
        if (container != null)
            container.invalidate();
    }

    @Override
    public void onSheetTop(float top) {
        super.onSheetTop(top);
        sheetTop = top;
        if (topBulletinContainer != null) {
            float offset = containerView.getY() + top + backgroundPaddingTop;
            float minTop = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(56) + topBulletinContainer.getHeight();
            topBulletinContainer.setTranslationY(Math.max(offset, minTop) - topBulletinContainer.getBottom());
        }
    }

    @Override
    protected void mainContainerDispatchDraw(Canvas canvas) {
        final int height = getContainer().getHeight();
        // Takes the lower of the nav bar's top and the sheet's top edge; e.g. height 2000 and a
        // 48px nav bar give 1952 while the sheet sits higher, and 1980 once the sheet slides below
        // that.
        final float top = Math.max(height - AndroidUtilities.navigationBarHeight, containerView.getY() + sheetTop + backgroundPaddingTop);
        if (top >= height) return;
        // the sheet is narrower than the window, so only fill under the sheet itself
        final boolean tablet = containerView.getWidth() < getContainer().getWidth();
        canvas.drawRect(
            tablet ? containerView.getX() + backgroundPaddingLeft : 0, top,
            tablet ? containerView.getX() + containerView.getWidth() - backgroundPaddingLeft : getContainer().getWidth(), height,
            navigationBarPaint
        );
    }

    @Override
    public void setOverlayNavBarColor(int color) {
        super.setOverlayNavBarColor(color);
        // After the superclass sets the overlay color, the window's navigation bar color is set to
        // 0.
        AndroidUtilities.setNavigationBarColor(this, 0, false);
    }

    @Override
    public void show() {
        if (getWindow() != null) AndroidUtilities.enableEdgeToEdge(getWindow());
        super.show();
        int bgColor = getSheetBackgroundColor();
        setOverlayNavBarColor(bgColor);
        // The light navigation bar style is chosen when the background's perceived brightness is
        // above 0.721.
        AndroidUtilities.setLightNavigationBar(this, AndroidUtilities.computePerceivedBrightness(bgColor) > 0.721f);
        // Asks for insets to be reapplied after the window was made edge-to-edge.
        if (getWindow() != null) getWindow().getDecorView().requestApplyInsets();
    }

    private CharSequence title;
    @Override
    protected CharSequence getTitle() {
        return title;
    }

    @Override
    protected RecyclerListView.SelectionAdapter createAdapter(RecyclerListView listView) {
        return this.adapter = new UniversalAdapter(listView, getContext(), currentAccount, 0, true, this::fillItems, resourcesProvider);
    }

    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // The single list item wraps the container passed to the constructor.
        items.add(UItem.asCustom(container));
    }

}
