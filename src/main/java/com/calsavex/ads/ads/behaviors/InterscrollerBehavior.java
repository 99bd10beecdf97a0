/*
 * Holds the presentation state for an interscroller ad: a hold period whose positive value means
 * dwell, call-to-action text, display flags whose defaults collectPlacementSettings may overwrite
 * from the placement, and optional viewability tracking. Header and footer layouts are built on
 * demand through Interscroller's factory methods and read the dwell state at that moment, so
 * disableDwell must come before initializeHeader or initializeFooter to affect them. cleanup stops
 * tracking, releases both layouts and marks the behavior disposed.
 */
package com.calsavex.ads.ads.behaviors;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.AdUnitType;
import com.calsavex.ads.ads.Interscroller;
import com.calsavex.ads.components.ViewabilityMeasurer;
import com.calsavex.ads.exceptions.DioSdkException;
import com.calsavex.ads.placements.InterscrollerPlacement;

public class InterscrollerBehavior {

    /**
     * Callback interface for viewability tracking.
     */
    public interface ViewabilityCallback {
        void onViewabilityChange(int percentage, ViewabilityMeasurer.POSITION position, boolean isStopped);
    }

    public final String placementId;
    public final AdUnitType adUnitType;

    /**
     * Any value above zero, such as 5, counts as dwell; 0 or a negative value does not.
     */
    public int holdPeriod;
    public String ctaButtonText;
    public RelativeLayout headerLayout;
    public RelativeLayout footerLayout;
    /**
     * Null when built with trackViewability false; getViewabilityMeasurer can then return null,
     * while the other methods here check for it.
     */
    public final ViewabilityMeasurer viewabilityMeasurer;
    /**
     * Only cleanup sets this; within this class it is read only by isDisposed.
     */
    public boolean disposed;

    public boolean reveal;
    public boolean showHeader;
    public boolean showSoundControl;
    public boolean showTapHint;
    public int backgroundColor;

    /**
     * Create behavior for Interscroller.
     */
    public InterscrollerBehavior(String placementId, AdUnitType adUnitType,
                                  int holdPeriod, String ctaButtonText) {
        this(placementId, adUnitType, holdPeriod, ctaButtonText, true);
    }

    /**
     * Create behavior for Interscroller.
     * @param trackViewability false to disable ViewabilityMeasurer
     */
    public InterscrollerBehavior(String placementId, AdUnitType adUnitType,
                                  int holdPeriod, String ctaButtonText,
                                  boolean trackViewability) {
        this.placementId = placementId;
        this.adUnitType = adUnitType;
        this.holdPeriod = holdPeriod;
        // Only the constructor applies this fallback label; updateCtaButtonText stores whatever it
        // is given, null included.
        this.ctaButtonText = ctaButtonText != null ? ctaButtonText : "Tap to Learn More";
        // With tracking off, getLastViewability reports 0 and setupViewabilityTracking returns at
        // once.
        this.viewabilityMeasurer = trackViewability ? new ViewabilityMeasurer() : null;
        this.disposed = false;
        this.reveal = true;
        this.showHeader = true;
        this.showSoundControl = true;
        this.showTapHint = true;
        this.backgroundColor = Color.BLACK;
    }

    /** Disable dwell. */
    public void disableDwell() {
        this.holdPeriod = 0;
    }

    public String getCtaButtonText() { return ctaButtonText; }
    public boolean isDwell() { return holdPeriod > 0; }
    public int getHoldPeriod() { return holdPeriod; }
    public boolean isDisposed() { return disposed; }

    public int getLastViewability() {
        return viewabilityMeasurer != null ? viewabilityMeasurer.getLastViewability() : 0;
    }

    public void updateCtaButtonText(String newText) {
        this.ctaButtonText = newText;
    }

    public ViewabilityMeasurer getViewabilityMeasurer() { return viewabilityMeasurer; }

    public RelativeLayout getHeaderLayout() { return headerLayout; }

    public RelativeLayout initializeHeader() {
        // Each call builds a fresh header and replaces the stored one, passing the dwell flag as
        // it stands at that moment.
        headerLayout = Interscroller.createHeader(placementId, adUnitType, isDwell());
        return headerLayout;
    }

    public RelativeLayout getFooterLayout() { return footerLayout; }

    public RelativeLayout initializeFooter() {
        // Without dwell nothing is built and the stored footer comes back as it is: null, or one
        // made while dwell was still on.
        if (isDwell()) {
            footerLayout = Interscroller.createFooter(placementId, adUnitType);
        }
        return footerLayout;
    }


    public boolean isReveal() { return reveal; }

    public boolean isShowHeader() { return showHeader; }
    public boolean isShowSoundControl() { return showSoundControl; }
    public boolean isShowTapHint() { return showTapHint; }
    public int getBackgroundColor() { return backgroundColor; }

    /**
     * Pull presentation settings (reveal, headers, background…) from the
     * placement. Keeps the current values if the placement lookup fails.
     * @param player true to also fetch soundControl/showTapHint
     */
    public void collectPlacementSettings(boolean player) {
        try {
            InterscrollerPlacement p = (InterscrollerPlacement) Controller
                    .getInstance().getInlineSubPlacement(placementId, adUnitType);
            this.reveal = p.isReveal();
            this.showHeader = p.isShowHeader();
            this.backgroundColor = p.getBackGroundColor();
            // On success reveal, header and background always refresh, while sound control and tap
            // hint refresh only when player is true.
            if (player) {
                this.showSoundControl = p.isShowSoundControl();
                this.showTapHint = p.isShowTapHint();
            }
        } catch (DioSdkException ignored) {
            // Current values stay in place.
        }
    }

    /**
     * Attach viewability tracking. No-ops if tracking is disabled.
     */
    public void setupViewabilityTracking(View viewabilityView, ViewabilityCallback callback) {
        if (viewabilityMeasurer == null) return;
        // The listener is attached before track is called, so it is in place when measuring of the
        // view begins.
        viewabilityMeasurer.addOnViewabilityChangeListener(
                new InterscrollerViewabilityListener(viewabilityView, callback));
        viewabilityMeasurer.track(viewabilityView);
    }

    public void cleanup() {
        if (viewabilityMeasurer != null) {
            // Listeners are cleared before tracking stops, and both layouts are dropped so this
            // behavior stops holding those views.
            viewabilityMeasurer.clearListeners();
            viewabilityMeasurer.stopTracking();
        }
        if (headerLayout != null) {
            headerLayout.destroyDrawingCache();
            headerLayout = null;
        }
        if (footerLayout != null) {
            footerLayout.destroyDrawingCache();
            footerLayout = null;
        }
        // Set even when there was nothing to release; calling cleanup twice only repeats this
        // assignment.
        disposed = true;
    }
}
