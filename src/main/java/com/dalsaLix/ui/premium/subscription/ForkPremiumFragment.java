/*
 * Builds a subscription screen with a collapsing header, a tier picker with one or two tabs (lite
 * and premium), a feature list and a bottom subscribe button. A presenter drives it: it pushes
 * plans, button state, texts and dialogs through the view-interface methods, and the fragment
 * reports tab and plan choices back to it. The constructor prepares color arrays and one screen
 * mode per tab. createView then builds the views and applies the initial tab. From then on, each
 * frame of the content view turns scroll position and pager position into header geometry and a
 * 0..1 transition value. That value blends the gradients, text colors, logos and background layers
 * between the premium look (0) and the lite look (1). selectedTierIndex and the row indices are
 * shared state, read by both tab lists and by the feature adapter.
 */
package com.dalsaLix.ui.premium.subscription;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan;
import com.dalsaLix.billing.domain.model.premium.WelcomeOfferData;
import com.dalsaLix.fork.enums.ForkPremiumFeatureData;
import com.dalsaLix.fork.extensions.AppExtKt;
import com.dalsaLix.fork.ui.view.TabbedViewPager;
import com.dalsaLix.fork.utils.AbstractTabbedViewPage;
import com.dalsaLix.fork.utils.TabbedViewPagerDelegate;
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper;
import com.dalsaLix.manager.ads.helper.reward.HideableAdLoadingDialog;
import com.dalsaLix.manager.ads.reach.AdsStartSource;
import com.dalsaLix.model.premium.ForkPremiumThemeType;
import com.dalsaLix.model.premium.PremiumSubscribeButtonState;
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager;
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement;
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent;
import com.dalsaLix.storage.domain.utils.system.ResourceManager;
import com.dalsaLix.ui.base.mvp.JavaMvpFragment;
import com.dalsaLix.ui.common.effects.HeartsEffect;
import com.dalsaLix.ui.common.effects.PetalsEffect;
import com.dalsaLix.ui.common.effects.base.DecorationEffect;
import com.dalsaLix.ui.custom.BigActionButton;
import com.dalsaLix.ui.custom.PremiumTierView;
import com.dalsaLix.utils.common.GradientHelper;
import com.dalsaLix.utils.extentions.common.BaseFragmentExtKt;
import com.dalsaLix.utils.extentions.common.ViewExtKt;
import com.dalsaLix.utils.helper.ForkPremiumHelper;
import com.dalsaLix.utils.helper.PremiumOfferHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;

import moxy.presenter.InjectPresenter;
import moxy.presenter.ProvidePresenter;

import org.jetbrains.annotations.NotNull;
import org.koin.core.parameter.ParametersHolderKt;
import org.koin.java.KoinJavaComponent;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.messenger.video.VideoAds;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeDescription;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.FillLastLinearLayoutManager;
import org.telegram.ui.Components.FireworksEffect;
import org.telegram.ui.Components.FlickerLoadingView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GLIcon.GLIconTextureView;
import org.telegram.ui.Components.Premium.PremiumButtonView;
import org.telegram.ui.Components.Premium.PremiumFeatureBottomSheet;
import org.telegram.ui.Components.Premium.PremiumGradient;
import org.telegram.ui.Components.Premium.SpeedLineParticles;
import org.telegram.ui.Components.RLottieImageView;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SimpleThemeDescription;
import org.telegram.ui.Components.SnowflakesEffect;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.LoginActivity;
import org.telegram.ui.PremiumFeatureCell;
import org.telegram.ui.PremiumPreviewFragment;

import timber.log.Timber;

/**
 * Implements the view side of the presenter contract: the presenter calls the render, show and
 * open methods, and tier clicks and tab changes call back into it through onPlanSelected and
 * onTierTabSelected.
 */
public class ForkPremiumFragment extends JavaMvpFragment implements PremiumSubscriptionView {

    @InjectPresenter
    public PremiumSubscriptionPresenter presenter;

    /**
     * Resolves the presenter from the dependency container, passing source, offer data and the
     * demo flag, in that order, as its parameters; the parameter lambda reads only final fields
     * assigned in the constructor.
     */
    @ProvidePresenter
    PremiumSubscriptionPresenter providePresenter() {
        return KoinJavaComponent.get(
                PremiumSubscriptionPresenter.class,
                null,
                () -> ParametersHolderKt.parametersOf(source, offerData, isDemoFlow)
        );
    }

    /**
     * Fixed 100x100 texture that updateBackgroundImage fills with a scaled-down copy of the header
     * gradient; the GL icon samples it as its background so the icon blends with what is drawn
     * behind it.
     */
    private final Bitmap gradientTextureBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final Canvas gradientCanvas = new Canvas(gradientTextureBitmap);
    /**
     * Resolved on the first getValue call, which already happens inside the constructor when a
     * theme type or the lite colors are read.
     */
    private final Lazy<ResourceManager> resourceManager = KoinJavaComponent.inject(ResourceManager.class);
    private final String source;
    private final WelcomeOfferData offerData;
    /**
     * True exactly when offerData is non-null; it routes close and back to the offer confirmation
     * flow, hides the tier tabs and disables pager swiping.
     */
    private final boolean isOffer;
    private final boolean isDemoFlow;
    /**
     * Null means the default look: no themed underlay or pattern, speed particles instead, and
     * default gradients everywhere a theme would supply colors.
     */
    private final ForkPremiumThemeType themeType;
    private final PremiumGradient premiumButtonGradient;

    /**
     * Header view holding the logo, title, subtitle and tier block; contentView positions it every
     * frame from the list's scroll offset.
     */
    private BackgroundView backgroundView;
    private FrameLayout gradientUnderlay;
    private AppCompatImageView premiumPatternImage;
    private AppCompatImageView litePatternImage;
    private FrameLayout contentView;
    private FrameLayout particlesView;
    private RecyclerListView listView;
    private Adapter listViewAdapter;
    private PremiumFeatureCell dummyCell;
    /**
     * Height of the list's first (spacer) row, written by that row's onMeasure and used as the
     * full-expansion distance when computing totalProgress.
     */
    private int firstViewHeight;
    private FlickerLoadingView loadingView;
    private FillLastLinearLayoutManager layoutManager;

    /**
     * Adapter row positions, rebuilt by updateRows; -1 marks a row that is not present in the
     * current layout.
     */
    private int paddingRow;
    private int sectionRow;
    private int lastPaddingRow;
    private int featuresStartRow;
    private int featuresEndRow;
    private int statusRow;
    private int privacyRow;
    private int liteUpgradeRow;
    private int rowCount;

    private PremiumButtonView premiumButtonView;
    private LinearLayout buttonContainer;
    private View buttonDivider;
    /**
     * True while the button shows the Loading state; tier rows report disabled and the button
     * flicker is turned off for that time.
     */
    private boolean isLoading;
    /**
     * inc and progress form a per-frame oscillator that moves progress between about 1 and 3; it
     * shifts the background gradient and the GL icon's gradient origin sideways.
     */
    private boolean inc;
    private float progress;
    /**
     * Bottom edge of the first list row, clamped so it never goes above the action bar bottom plus
     * 16dp; the header and background are drawn relative to it.
     */
    private int currentYOffset;
    /**
     * 0 when the header is fully expanded and 1 when the list has scrolled up to the action bar;
     * drives icon scale, alpha and title slide.
     */
    private float totalProgress;
    /**
     * Summed height of all current feature cells from measureGradient; the feature icon gradient
     * is stretched over this height.
     */
    private int totalGradientHeight;
    /**
     * Rises from 0 to 1 over the last 30dp before full collapse; at exactly 1 the tier block no
     * longer receives forwarded touches and the sheet shadow widens.
     */
    private float progressToFull;
    private int statusBarHeight;
    /**
     * Rebuilt only when the blended background colors change; its local matrix is refreshed on
     * every draw.
     */
    private LinearGradient backgroundGradientShader;
    private final Matrix backgroundGradientMatrix = new Matrix();
    private final Paint backgroundGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each family (background, feature, button) keeps premium colors, lite colors and a mixed
     * array of three stops; the mixed array is rewritten by blendGradientColors whenever
     * modeTransitionProgress changes.
     */
    private final float[] backgroundGradientPositions = {0f, .5f, 1f};
    private final int[] premiumBackgroundGradientColors = new int[3];
    private final int[] liteBackgroundGradientColors = new int[3];
    private final int[] mixedBackgroundGradientColors = new int[3];
    private final float[] featureGradientPositions = {0f, .5f, 1f};
    private final int[] premiumFeatureGradientColors = new int[3];
    private final int[] liteFeatureGradientColors = new int[3];
    private final int[] mixedFeatureGradientColors = new int[3];
    private final int[] premiumButtonGradientColors = new int[3];
    private final int[] liteButtonGradientColors = new int[3];
    private final int[] mixedButtonGradientColors = new int[3];
    /**
     * 0 shows the premium styling and 1 the lite styling; values in between appear while the tab
     * pager is swiped.
     */
    private float modeTransitionProgress;
    private int premiumTabAccentColor;
    private int liteTabAccentColor;
    /**
     * Current selected-tab accent read by tierTabResourcesProvider; it is written before the tab
     * views exist so the first tab draw already uses it.
     */
    private int currentTierTabAccentColor;
    private boolean isLandscapeMode;

    /**
     * Set only in the demo flow; while its cross is not yet available, back and close clicks are
     * ignored.
     */
    private VideoAds.CloseDrawable demoCloseCountdownDrawable;
    private final HideableAdLoadingDialog demoAdLoadingSpinner = new HideableAdLoadingDialog();

    /**
     * Feature sources per tab; currentFeatures holds a copy of the active tab's list and is what
     * the adapter and measureGradient read.
     */
    private final ArrayList<PremiumPreviewFragment.PremiumFeatureData> premiumFeatures = new ArrayList<>();
    private final ArrayList<PremiumPreviewFragment.PremiumFeatureData> liteFeatures = new ArrayList<>();
    private final ArrayList<PremiumPreviewFragment.PremiumFeatureData> currentFeatures = new ArrayList<>();
    private final ArrayList<PremiumPreviewFragment.SubscriptionTier> premiumSubscriptionTiers = new ArrayList<>();
    private final ArrayList<PremiumPreviewFragment.SubscriptionTier> liteSubscriptionTiers = new ArrayList<>();
    /**
     * Shared by both tabs: the same index is checked in the lite list and the premium list, and it
     * is reset to 0 when it falls outside the current tab's list.
     */
    private int selectedTierIndex;
    /**
     * Either [LITE, PREMIUM] or [PREMIUM]; pager positions are indices into this list, so with two
     * tabs position 0 is lite.
     */
    private final List<ForkPremiumTab> visibleTabs;
    private final ForkPremiumTab initialTab;
    private ForkPremiumTab currentScreenTab;
    /**
     * Holds a mode for both tabs whether or not lite is visible, so getScreenMode never fails for
     * either tab.
     */
    private final EnumMap<ForkPremiumTab, ForkPremiumScreenMode> screenModes = new EnumMap<>(ForkPremiumTab.class);
    private final PremiumGradient.PremiumGradientTools premiumTiersGradientTools;
    private final PremiumGradient.PremiumGradientTools liteTiersGradientTools;
    private PremiumPreviewFragment.PremiumFeatureData liteUpgradeFeatureData;
    /**
     * Makes the first plan delivery move the pager to initialTab once; later deliveries keep
     * whatever tab the user chose.
     */
    private boolean isInitialTierTabApplied;
    private final boolean shouldShowProblemsText;
    /**
     * 110dp when the payment-problems link is shown under the button, 72dp otherwise; used for the
     * container height and the list's bottom reserve.
     */
    private final int buttonContainerHeightDp;
    /**
     * Largest tier list height across visible tabs; each tier row's gradient spans this height so
     * both tabs share one gradient scale.
     */
    private int totalTiersGradientHeight;
    /**
     * Text shown in the status row; applyScreenMode replaces it with the active mode's status
     * text.
     */
    private SpannableString statusSpannableText = new SpannableString("");

    /**
     * Overrides only the selected tab text and indicator line with the blended accent color; every
     * other key falls back to the fragment's provider, then the global theme.
     */
    private final Theme.ResourcesProvider tierTabResourcesProvider = new Theme.ResourcesProvider() {
        @Override
        public int getColor(int key) {
            if (key == Theme.key_profile_tabSelectedText || key == Theme.key_profile_tabSelectedLine) {
                return currentTierTabAccentColor;
            }
            Theme.ResourcesProvider provider = getResourceProvider();
            if (provider != null) {
                return provider.getColor(key);
            }
            return Theme.getColor(key);
        }
    };

    /**
     * Resolves which tabs exist and which one opens first, then derives every color set and both
     * screen modes before any view is created.
     */
    public ForkPremiumFragment(String source, WelcomeOfferData offerData, boolean isDemoFlow, ForkPremiumTab tab) {
        super();

        this.source = source;
        this.offerData = offerData;
        this.isDemoFlow = isDemoFlow;
        // Lite comes first in the list, so with both tabs shown the lite page sits at pager
        // position 0.
        this.visibleTabs = ForkPremiumHelper.isPremiumLiteEnabled()
                ? Arrays.asList(ForkPremiumTab.LITE, ForkPremiumTab.PREMIUM)
                : Collections.singletonList(ForkPremiumTab.PREMIUM);
        // Users who already have premium, or builds without lite, always open on PREMIUM whatever
        // tab was requested.
        this.initialTab = ForkPremiumHelper.isPremium() || !ForkPremiumHelper.isPremiumLiteEnabled()
                ? ForkPremiumTab.PREMIUM
                : tab;
        this.currentScreenTab = this.initialTab;
        this.isOffer = offerData != null;
        // The problems link needs a non-demo flow, bot payment availability and the store edition
        // of the app; the link is what makes the button container taller.
        this.shouldShowProblemsText = !isDemoFlow && ForkPremiumHelper.isBotPaymentAvailable() && AppExtKt.isGooglePlayEdition();
        this.buttonContainerHeightDp = shouldShowProblemsText ? 110 : 72;

        themeType = ForkPremiumHelper.getActualThemeType();
        // Tier gradients come from the theme's item colors when a theme is active, otherwise from
        // the default premium tools; lite always uses its two resource colors.
        premiumTiersGradientTools = themeType != null
                ? GradientHelper.createCustomPremiumGradientTools(themeType.getItemsColors(resourceManager.getValue(), true))
                : GradientHelper.createForkPremiumGradientTools();
        liteTiersGradientTools = GradientHelper.createCustomPremiumGradientToolsFromResources(new int[]{
                R.color.premium_lite_gradient_0,
                R.color.premium_lite_gradient_1
        });
        // Both tool sets get the same vertical layout so tier rows and discount badges share one
        // top-to-bottom gradient.
        configureTierGradientTools(premiumTiersGradientTools);
        configureTierGradientTools(liteTiersGradientTools);
        premiumButtonGradient = themeType != null
                ? GradientHelper.createCustomPremiumGradientFromResources(themeType.getButtonGradientColorResIds())
                : GradientHelper.getForkPremiumGradient();

        // Three color sources feed three gradient families: feature icons, page background and the
        // subscribe button; all blend toward the same two lite colors.
        final int[] premiumGradientColors = themeType != null
                ? themeType.getItemsColors(resourceManager.getValue())
                : GradientHelper.getForkPremiumColors();
        final int[] liteGradientColors = new int[]{
                resourceManager.getValue().getColor(R.color.premium_lite_gradient_0),
                resourceManager.getValue().getColor(R.color.premium_lite_gradient_1)
        };
        final int[] premiumBackgroundColors = themeType != null
                ? themeType.getBackgroundColors(resourceManager.getValue())
                : GradientHelper.getForkPremiumColors();
        final int[] premiumButtonColors = themeType != null
                ? colorResIdsToColors(themeType.getButtonGradientColorResIds())
                : GradientHelper.getForkPremiumColors();

        // Tab accents are the last color of each list; for lite [gradient_0, gradient_1] the
        // accent is gradient_1.
        liteTabAccentColor = liteGradientColors[liteGradientColors.length - 1];
        premiumTabAccentColor = premiumButtonColors[premiumButtonColors.length - 1];
        // Matches the accent to the opening tab so the indicator is right before the first
        // transition update runs.
        currentTierTabAccentColor = initialTab == ForkPremiumTab.LITE
                ? liteTabAccentColor
                : premiumTabAccentColor;
        // Each call normalizes both inputs to three stops; the mixed array starts as a copy of the
        // premium stops, matching modeTransitionProgress starting at 0.
        initGradientColorArrays(
                premiumGradientColors,
                liteGradientColors,
                premiumFeatureGradientColors,
                liteFeatureGradientColors,
                mixedFeatureGradientColors,
                3
        );
        initGradientColorArrays(
                premiumBackgroundColors,
                liteGradientColors,
                premiumBackgroundGradientColors,
                liteBackgroundGradientColors,
                mixedBackgroundGradientColors,
                3
        );
        initGradientColorArrays(
                premiumButtonColors,
                liteGradientColors,
                premiumButtonGradientColors,
                liteButtonGradientColors,
                mixedButtonGradientColors,
                3
        );
        // The transition value stored per mode (1 for lite, 0 for premium) is what applyScreenMode
        // passes to setModeTransitionProgress; the feature and tier lists are the same list
        // objects the fragment refills later.
        screenModes.put(
                ForkPremiumTab.LITE,
                new ForkPremiumScreenMode(
                        ForkPremiumTab.LITE,
                        R.string.fork_premium_lite_title,
                        1f,
                        liteFeatures,
                        liteSubscriptionTiers,
                        liteTiersGradientTools
                )
        );
        screenModes.put(
                ForkPremiumTab.PREMIUM,
                new ForkPremiumScreenMode(
                        ForkPremiumTab.PREMIUM,
                        R.string.fork_premium_title,
                        0f,
                        premiumFeatures,
                        premiumSubscriptionTiers,
                        premiumTiersGradientTools
                )
        );

        // Marks the screen as on display; onFragmentDestroy clears the flag.
        ForkPremiumHelper.setForkPremiumDisplaying(true);

        // An offer opening is tracked as the intro-offer event; any other opening records the
        // source it came from.
        AnalyticsManager.trackEvent(isOffer ? AnalyticsEvent.IntroOfferOpened.INSTANCE : new AnalyticsEvent.OpenBuyForkPremiumScreen(source));
    }

    /**
     * Convenience constructors open the premium tab with no offer and without the demo flow unless
     * given.
     */
    public ForkPremiumFragment(String source) {
        this(source, null, false, ForkPremiumTab.PREMIUM);
    }

    public ForkPremiumFragment(String source, WelcomeOfferData offerData) {
        this(source, offerData, false, ForkPremiumTab.PREMIUM);
    }

    public ForkPremiumFragment(String source, WelcomeOfferData offerData, boolean isDemoFlow) {
        this(source, offerData, isDemoFlow, ForkPremiumTab.PREMIUM);
    }

    /**
     * Appends rather than replaces; callers clear the list first.
     */
    public static void fillPremiumFeaturesList(@NonNull ArrayList<PremiumPreviewFragment.PremiumFeatureData> features, @NonNull ResourceManager resourceManager) {
        features.addAll(ForkPremiumFeatureData.getPremiumFeaturesArrayList(resourceManager));
    }

    /**
     * Lite shows only the feature whose type matches the ad-removal feature id; if none matches,
     * the lite list stays empty.
     */
    public static void fillLiteFeaturesList(@NonNull ArrayList<PremiumPreviewFragment.PremiumFeatureData> features, @NonNull ResourceManager resourceManager) {
        ArrayList<PremiumPreviewFragment.PremiumFeatureData> premiumFeatures = ForkPremiumFeatureData.getPremiumFeaturesArrayList(resourceManager);
        for (PremiumPreviewFragment.PremiumFeatureData feature : premiumFeatures) {
            if (feature.type == ForkPremiumFeatureData.DISABLE_ADS.getId()) {
                features.add(feature);
            }
        }
    }

    /**
     * Sets a vertical direction from y1 = 0 to y2 = 1 with exact mode; the tier rows then place
     * the gradient with gradientMatrix.
     */
    private static void configureTierGradientTools(PremiumGradient.PremiumGradientTools tools) {
        tools.exactly = true;
        tools.x1 = 0f;
        tools.y1 = 0f;
        tools.x2 = 0f;
        tools.y2 = 1f;
        tools.cx = 0f;
        tools.cy = 0f;
    }

    /**
     * Resolves each color resource id through the resource manager; the result has the same length
     * and order as the input.
     */
    private int[] colorResIdsToColors(int[] colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = resourceManager.getValue().getColor(colorResIds[i]);
        }
        return colors;
    }

    /**
     * Writes colorCount entries into each target array, so every target must hold at least
     * colorCount items.
     */
    private static void initGradientColorArrays(
            @NonNull int[] sourceColors,
            @NonNull int[] targetColors,
            @NonNull int[] sourceTarget,
            @NonNull int[] targetTarget,
            @NonNull int[] currentTarget,
            int colorCount
    ) {
        final int[] normalizedSourceColors = normalizeGradientColors(sourceColors, colorCount);
        final int[] normalizedTargetColors = normalizeGradientColors(targetColors, colorCount);
        System.arraycopy(normalizedSourceColors, 0, sourceTarget, 0, colorCount);
        System.arraycopy(normalizedTargetColors, 0, targetTarget, 0, colorCount);
        System.arraycopy(normalizedSourceColors, 0, currentTarget, 0, colorCount);
    }

    /**
     * Brings any palette to exactly colorCount stops: an empty palette yields an array of zeros,
     * an exact-size palette is copied, and other sizes are resampled evenly.
     */
    @NonNull
    private static int[] normalizeGradientColors(@NonNull int[] colors, int colorCount) {
        final int[] normalizedColors = new int[colorCount];
        if (colors.length == 0) {
            return normalizedColors;
        }
        if (colors.length == colorCount) {
            System.arraycopy(colors, 0, normalizedColors, 0, colorCount);
            return normalizedColors;
        }
        if (colorCount == 1) {
            normalizedColors[0] = colors[0];
            return normalizedColors;
        }
        // Samples at evenly spaced points; a two-color palette resampled to three gives colors[0],
        // a 50% blend of both, then colors[1].
        for (int i = 0; i < colorCount; i++) {
            normalizedColors[i] = sampleGradientColor(colors, i / (float) (colorCount - 1));
        }
        return normalizedColors;
    }

    /**
     * Treats the palette as evenly spaced stops and interpolates linearly between the two stops
     * around the clamped progress.
     */
    private static int sampleGradientColor(@NonNull int[] colors, float progress) {
        if (colors.length == 1) {
            return colors[0];
        }
        final float scaledIndex = Utilities.clamp(progress, 1f, 0f) * (colors.length - 1);
        // With four colors and progress 0.5 the scaled index is 1.5, so the result is a 50% blend
        // of colors[1] and colors[2]; progress 1 gives startIndex 3 and endIndex 3.
        final int startIndex = Math.max(0, Math.min(colors.length - 1, (int) Math.floor(scaledIndex)));
        final int endIndex = Math.min(colors.length - 1, startIndex + 1);
        return ColorUtils.blendARGB(colors[startIndex], colors[endIndex], scaledIndex - startIndex);
    }

    /**
     * Rewrites only entries whose blended value differs and reports whether any changed, so
     * callers can skip rebuilding shaders when the transition has not moved the colors.
     */
    private static boolean blendGradientColors(
            @NonNull int[] sourceColors,
            @NonNull int[] targetColors,
            @NonNull int[] currentTarget,
            float progress
    ) {
        boolean changed = false;
        for (int i = 0; i < currentTarget.length; i++) {
            int color = ColorUtils.blendARGB(sourceColors[i], targetColors[i], progress);
            if (currentTarget[i] != color) {
                currentTarget[i] = color;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Blocks the swipe-back gesture for offers and the demo flow, and for any touch that starts
     * inside the visible tier block, where horizontal drags switch tabs.
     */
    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        if (isOffer || isDemoFlow) {
            return false;
        }

        if (backgroundView != null && backgroundView.tierBlockContainer != null && backgroundView.tierBlockContainer.getVisibility() == View.VISIBLE) {
            // Compares raw screen coordinates against the block's on-screen rectangle, so the test
            // is correct whatever translation the header has.
            int[] location = new int[2];
            backgroundView.tierBlockContainer.getLocationOnScreen(location);
            float x = event.getRawX();
            float y = event.getRawY();

            if (x >= location[0] && x <= location[0] + backgroundView.tierBlockContainer.getWidth() &&
                    y >= location[1] && y <= location[1] + backgroundView.tierBlockContainer.getHeight()) {
                return false;
            }
        }

        return super.isSwipeBackEnabled(event);
    }

    /**
     * Slides may always begin; which touches may start one is decided in isSwipeBackEnabled.
     */
    @Override
    public boolean canBeginSlide() {
        return true;
    }

    @Override
    public boolean isActionBarCrossfadeEnabled() {
        return false;
    }

    /**
     * Phones are locked to portrait while the screen is resumed; onPause releases the lock.
     * Tablets are left alone.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AndroidUtilities.isTablet()) {
            Activity parentActivity = getParentActivity();
            if (parentActivity != null) {
                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!AndroidUtilities.isTablet()) {
            Activity parentActivity = getParentActivity();
            if (parentActivity != null) {
                parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Clears the on-display flag, tears down demo state, and starts ad SDK initialization when the
     * screen was opened from the consent alert.
     */
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();

        ForkPremiumHelper.setForkPremiumDisplaying(false);

        // The demo flow may close while an ad is still loading; the spinner is hidden and the ad
        // helper is told in case loading continues.
        if (isDemoFlow) {
            demoAdLoadingSpinner.hide();
            AdsRewardHelper.notifyAdKeepsLoadingIfNeeded(AdPlacement.INTRO_DEMO_PREMIUM);
        }

        if (source != null && source.equals("ads_eu_consent_alert")) {
            Activity parentActivity = getParentActivity();
            if (parentActivity instanceof LaunchActivity) {
                LaunchActivity launchActivity = (LaunchActivity) parentActivity;

                Timber.d("[Ads] onFragmentDestroy before wantInitAdSdk");
                launchActivity.wantInitAdSdk(AdsStartSource.CONSENT_PREMIUM_CLOSED);
            }
        }
    }

    /**
     * Stores both tier lists; when the views do not exist yet the lists are simply kept for
     * createView and later calls.
     */
    @Override
    public void renderPremiumPlans(@NotNull List<PremiumPreviewFragment.SubscriptionTier> liteTiers, @NotNull List<PremiumPreviewFragment.SubscriptionTier> premiumTiers) {
        liteSubscriptionTiers.clear();
        liteSubscriptionTiers.addAll(liteTiers);
        premiumSubscriptionTiers.clear();
        premiumSubscriptionTiers.addAll(premiumTiers);
        if (backgroundView != null && listView != null && listViewAdapter != null) {
            // Keeps the shared index valid: an index of 2 with a current list of two tiers falls
            // back to 0.
            if (selectedTierIndex >= getCurrentTierList().size()) {
                selectedTierIndex = 0;
            }
            boolean tabSelected = false;
            if (!isInitialTierTabApplied) {
                isInitialTierTabApplied = true;
                // On the first delivery the pager jumps to initialTab without animation; when that
                // changes the tab, the mode is not applied here.
                tabSelected = backgroundView.selectTierTab(initialTab);
            }
            if (!tabSelected) {
                applyScreenMode(backgroundView.getCurrentTierTab());
            }
            // Marks the list as shown before updateViews so a later hide can animate instead of
            // switching off instantly.
            backgroundView.isTiersListViewVisible = true;
            backgroundView.updateViews();
            // Swapping in the same adapter with recycling forces the feature list to create and
            // bind every row again.
            listView.swapAdapter(listViewAdapter, true);
            backgroundView.notifyTierListsUpdated();

            // Reports the tab and the tier at the shared index, which may be null when that tab's
            // list is empty.
            presenter.onTierTabSelected(backgroundView.getCurrentTierTab());
            presenter.onPlanSelected(getSelectedTier(backgroundView.getCurrentTierTab()));
        }
    }

    /**
     * Before the header exists the premium list stands in as the current list.
     */
    @NonNull
    private List<PremiumPreviewFragment.SubscriptionTier> getCurrentTierList() {
        if (backgroundView == null) {
            return premiumSubscriptionTiers;
        }
        return getTierList(backgroundView.getCurrentTierTab());
    }

    /**
     * Throws IllegalStateException for a tab with no configured mode; both tabs are put in the
     * constructor.
     */
    @NonNull
    private ForkPremiumScreenMode getScreenMode(@NonNull ForkPremiumTab tab) {
        ForkPremiumScreenMode screenMode = screenModes.get(tab);
        if (screenMode == null) {
            throw new IllegalStateException("Premium screen mode is not configured for tab " + tab);
        }
        return screenMode;
    }

    @NonNull
    private List<PremiumPreviewFragment.SubscriptionTier> getTierList(@NonNull ForkPremiumTab tab) {
        return getScreenMode(tab).getTiers();
    }

    /**
     * Returns null when selectedTierIndex is outside the tab's list, for example when the list is
     * empty.
     */
    @Nullable
    private PremiumPreviewFragment.SubscriptionTier getSelectedTier(@NonNull ForkPremiumTab tab) {
        List<PremiumPreviewFragment.SubscriptionTier> tiers = getTierList(tab);
        if (selectedTierIndex >= 0 && selectedTierIndex < tiers.size()) {
            return tiers.get(selectedTierIndex);
        }
        return null;
    }

    @NonNull
    private PremiumGradient.PremiumGradientTools getTierGradientTools(@NonNull ForkPremiumTab tab) {
        return getScreenMode(tab).getTierGradientTools();
    }

    /**
     * Hides the button whenever its area is unused, whatever the presenter asked for; otherwise
     * shows Loading with a no-op click, or the active title and subtitle.
     */
    @Override
    public void renderButtonState(@NotNull PremiumSubscribeButtonState state) {
        final boolean isSubscribeButtonAreaUsed = isSubscribeButtonAreaUsed();
        final PremiumSubscribeButtonState displayState = isSubscribeButtonAreaUsed
            ? state
            : PremiumSubscribeButtonState.Hidden.INSTANCE;

        AndroidUtilities.updateViewVisibilityAnimated(buttonContainer, displayState != PremiumSubscribeButtonState.Hidden.INSTANCE, 1, false);
        // Any state other than Loading clears isLoading, which re-enables tier rows.
        isLoading = displayState == PremiumSubscribeButtonState.Loading.INSTANCE;
        premiumButtonView.setFlickerDisabled(isLoading);

        if (displayState == PremiumSubscribeButtonState.Loading.INSTANCE) {
            premiumButtonView.setButton(LocaleController.getString(R.string.Loading), view -> {}, true);
        } else if (displayState instanceof PremiumSubscribeButtonState.Active) {
            PremiumSubscribeButtonState.Active active = (PremiumSubscribeButtonState.Active) displayState;

            premiumButtonView.setButton(
                    active.getTitle(),
                    view -> {
                        // In the demo flow the button claims the demo instead of starting a
                        // purchase.
                        if (isDemoFlow) {
                            presenter.onGetDemoPremiumClick();
                        } else {
                            presenter.onSubscribeClick(getParentActivity());
                        }
                    },
                    true,
                    active.getSubtitle()
            );
        }
    }

    /**
     * The button area is unused for full premium users, and on the lite tab for users who already
     * own lite.
     */
    private boolean isSubscribeButtonAreaUsed() {
        if (ForkPremiumHelper.isPremium()) {
            return false;
        }

        return currentScreenTab != ForkPremiumTab.LITE || !ForkPremiumHelper.isLitePremium();
    }

    @Override
    public void showDemoErrorBulletin(@NotNull String errorText) {
        BaseFragmentExtKt.showForkErrorBulletin(this, errorText);
    }

    /**
     * Replaces this screen with the login screen; when authorization is still pending, a bulletin
     * and fireworks follow.
     */
    @Override
    public void closeDemoFlow(boolean isAuthPending) {
        presentFragment(new LoginActivity(), true);

        if (isAuthPending) {
            showDemoAuthPendingBulletin();
            showFireworksEffect();
        }
    }

    @Override
    public void closeDemoFlowWithAdError(@NotNull String errorText) {
        // The error bulletin waits 350 ms so it lands on whichever fragment is on top after the
        // login screen replaces this one.
        closeDemoFlow(false);

        AndroidUtilities.runOnUIThread(() -> {
            BaseFragment fragment = LaunchActivity.getSafeLastFragment();

            if (fragment != null) {
                BaseFragmentExtKt.showForkErrorBulletin(fragment, errorText);
            }
        }, 350);
    }

    /**
     * The spinner needs the launch activity as its host; with any other parent nothing is shown.
     */
    @Override
    public void showDemoAdLoadingSpinner() {
        Activity parentActivity = getParentActivity();
        if (parentActivity instanceof LaunchActivity) {
            demoAdLoadingSpinner.show((LaunchActivity) parentActivity);
        }
    }

    @Override
    public void hideDemoAdLoadingSpinner() {
        demoAdLoadingSpinner.hide();
    }

    /**
     * Stores subtitle and status text for both modes, then reapplies the current tab so header
     * text and status row pick them up.
     */
    @Override
    public void renderScreenData(
            @NotNull String premiumSubtitleText,
            @NotNull SpannableString premiumStatusSpannableText,
            @NotNull String liteSubtitleText,
            @NotNull SpannableString liteStatusSpannableText
    ) {
        ForkPremiumScreenMode premiumScreenMode = getScreenMode(ForkPremiumTab.PREMIUM);
        premiumScreenMode.setSubtitleText(premiumSubtitleText);
        premiumScreenMode.setStatusText(premiumStatusSpannableText);
        ForkPremiumScreenMode liteScreenMode = getScreenMode(ForkPremiumTab.LITE);
        liteScreenMode.setSubtitleText(liteSubtitleText);
        liteScreenMode.setStatusText(liteStatusSpannableText);
        applyScreenMode(backgroundView != null ? backgroundView.getCurrentTierTab() : currentScreenTab);

        if (listViewAdapter != null) {
            // updateRows leaves privacyRow at -1, so the max resolves to statusRow and only the
            // status row is rebound.
            listViewAdapter.notifyItemChanged(Math.max(privacyRow, statusRow));
        }
    }

    /**
     * Opens the bot chat by username and sends the start command with the given suffix.
     */
    @Override
    public void openBotDialogScreen(@NotNull String botUsername, @NotNull String openSuffix) {
        getMessagesController().openByUserNameWithStartCommand(botUsername, this, null, openSuffix);
    }

    @Override
    public void openWelcomeOfferUrl(@NotNull String url) {
        Browser.openUrl(getContext(), url);
    }

    /**
     * Shows the success message with its markup tags converted, then fireworks.
     */
    @Override
    public void showPurchaseSuccessBulletin() {
        BulletinFactory.of(this).createSuccessBulletin(AndroidUtilities.replaceTags(resourceManager.getValue().getString(R.string.fork_premium_purchase_success))).show();
        showFireworksEffect();
    }

    /**
     * When the bot flow is offered, the bulletin carries an action that starts it; otherwise a
     * plain error bulletin is shown.
     */
    @Override
    public void showPurchaseErrorBulletin(@NotNull String errorText, boolean shouldOpenSubscriptionBotFlow, @Nullable PremiumPreviewFragment.SubscriptionTier subscriptionTier) {
        final BulletinFactory bulletinFactory = BulletinFactory.of(this);
        final Bulletin bulletin = shouldOpenSubscriptionBotFlow
                ? bulletinFactory.createActionBulletin(
                R.drawable.fork_ic_error_bulletin,
                errorText,
                4,
                resourceManager.getValue().getString(R.string.fork_premium_purchase_error_open_bot),
                () -> {
                    // The presenter field is checked because the action can run when the bulletin
                    // is tapped later.
                    if (presenter != null) {
                        presenter.startSubscriptionBotFlow();
                    }
                },
                () -> {}
        )
                : bulletinFactory.createForkErrorBulletin(errorText);

        bulletin.show(true);
    }

    /**
     * Ending an offer also closes the welcome flow and starts the ad SDK before the base class
     * finishes the screen.
     */
    @Override
    public void finishScreen() {
        if (isOffer) {
            PremiumOfferHelper.onWelcomeFlowFinished();

            Activity parentActivity = getParentActivity();
            if (parentActivity instanceof LaunchActivity) {
                LaunchActivity launchActivity = (LaunchActivity) parentActivity;
                launchActivity.wantInitAdSdk(AdsStartSource.OFFER_END);
            }
        }

        super.finishScreen();
    }

    /**
     * Asks before leaving the offer: the first callback only records a return event, the second
     * records the close event and finishes the screen, and the third starts the bot flow.
     */
    @Override
    public void showCloseOfferConfirmationDialog(@Nullable Integer trialDays) {
        WelcomeOfferConfirmationDialog dialog = new WelcomeOfferConfirmationDialog(
                getContext(),
                R.raw.fork_reject_welcome_offer,
                R.string.fork_premium_close_welcome_offer_title,
                R.string.fork_premium_close_welcome_offer_description,
                resourceManager.getValue().getString(R.string.fork_premium_close_welcome_offer_get),
                R.string.fork_premium_close_welcome_offer_skip,
                trialDays,
                () -> {
                    AnalyticsManager.trackEvent(AnalyticsEvent.IntroOfferReturned.INSTANCE);
                },
                () -> {
                    AnalyticsManager.trackEvent(AnalyticsEvent.IntroOfferClosed.INSTANCE);
                    finishScreen();
                },
                () -> presenter.startSubscriptionBotFlow()
        );

        showDialog(dialog);
    }

    /**
     * Confirms a trial purchase: the first callback starts billing for the given plan, and the
     * button text includes the plan's trial day count.
     */
    @Override
    public void showPurchaseOfferConfirmationDialog(@NotNull PremiumPaymentPlan plan) {
        WelcomeOfferConfirmationDialog dialog = new WelcomeOfferConfirmationDialog(
                getContext(),
                R.raw.fork_purchase_welcome_offer,
                R.string.fork_premium_purchase_welcome_offer_title,
                R.string.fork_premium_purchase_welcome_offer_description,
                resourceManager.getValue().getString(R.string.fork_premium_trial_subscribe, LocaleController.formatPluralString("Days", plan.getTrialDaysCount())),
                R.string.common_cancel,
                plan.getTrialDaysCount(),
                () -> presenter.startBillingFlow(getParentActivity(), plan),
                () -> {},
                () -> presenter.startSubscriptionBotFlow()
        );

        showDialog(dialog);
    }

    /**
     * Posted 350 ms later and shown on the top fragment, because this screen has just been
     * replaced by the login screen.
     */
    private void showDemoAuthPendingBulletin() {
        AndroidUtilities.runOnUIThread(() -> {
            BaseFragment fragment = LaunchActivity.getSafeLastFragment();

            if (fragment != null) {
                String bulletinText = resourceManager.getValue().getString(R.string.fork_premium_demo_auth_pending_bulletin);
                BaseFragmentExtKt.showForkPremiumBulletin(fragment, bulletinText);
            }
        }, 350);
    }

    /**
     * Header column: logo frame with the GL icon and both logos, then title, subtitle and the
     * rounded tier block with its tab pager. It also draws the theme decoration and, for the
     * valentine theme, frosted panels behind the text.
     */
    private abstract class BackgroundView extends LinearLayout {

        /**
         * One list, adapter and empty state per visible tab, keyed by tab.
         */
        private final EnumMap<ForkPremiumTab, TierTabViews> tierTabViews = new EnumMap<>(ForkPremiumTab.class);
        private final List<AbstractTabbedViewPage> tierPages = new ArrayList<>();
        /**
         * Tab whose tiers are active; updated by the pager's page-change callback and by
         * selectTierTab.
         */
        private ForkPremiumTab currentTierTab = initialTab;

        public TextView titleView;
        private final TextView subtitleView;

        private final FrameLayout tierBlockContainer;
        private final TabbedViewPager tierTabbedPager;
        private final View tierTabsDivider;

        /**
         * False until the first updateViews, which sets visibility directly; afterwards a hide is
         * animated.
         */
        private boolean setTierBlockVisibility = false;
        private boolean isTiersListViewVisible = false;

        private final AppCompatImageView premiumLogoImageView;
        private final AppCompatImageView liteLogoImageView;
        private final GLIconTextureView glIconTextureView;
        private final FrameLayout imageFrameLayout;

        private final FireworksEffect fireworksEffect;
        private final SnowflakesEffect snowflakesEffect;
        /**
         * Blur fields are used only by the valentine theme on high-end devices; all other themes
         * leave the paints null.
         */
        private boolean shouldDrawTextBlur;
        private final DecorationEffect particlesEffect;
        private Bitmap blurBitmap;
        private Canvas blurCanvas;
        private Paint textBlurParticlesPaint;
        private Paint textBlurMaskPaint;
        private Paint textBlurMaskBlendPaint;
        private RenderNode particlesBlurRenderNode;
        private final RectF innerBlurRect = new RectF();
        private final RectF outerBlurRect = new RectF();
        /**
         * Blur geometry: text bounds grow by 1dp for the sharp panel and by another 24dp for its
         * feathered edge; 10dp more is sampled around that.
         */
        private final float blurInnerPadding = AndroidUtilities.dp(1);
        private final float blurFeatherPadding = AndroidUtilities.dp(24);
        private final float blurCornerRadius = AndroidUtilities.dp(16);
        private final float textBoundsExpandPadding = AndroidUtilities.dp(2);
        private final int blurBackgroundColor = 0xffffffff;
        private final int blurSamplePadding = AndroidUtilities.dp(10);
        /**
         * Alpha of 228 out of 255 makes the frosted panel about 89% opaque.
         */
        private final int blurRegionAlpha = 228;
        /**
         * Two cache slots per array: index 0 serves the title, index 1 the subtitle.
         */
        private final Bitmap[] cachedRegionBitmaps = new Bitmap[2];
        private final Canvas[] cachedRegionCanvases = new Canvas[2];
        private final boolean[] isRegionCacheValid = new boolean[2];
        private final Bitmap[] cachedMaskBitmaps = new Bitmap[2];
        private final Canvas[] cachedMaskCanvases = new Canvas[2];
        private final RectF[] cachedMaskInnerRects = new RectF[]{new RectF(), new RectF()};
        private final boolean[] isMaskCacheValid = new boolean[2];
        private final Rect blurSrcRect = new Rect();
        private final Rect blurDstRect = new Rect();
        private final RectF blurLocalInnerRect = new RectF();
        private final RectF titleTextBounds = new RectF();
        private final RectF subtitleTextBounds = new RectF();
        /**
         * Counts software-blur frames so regions are recomputed on every second frame.
         */
        private int blurFrameCounter;

        public BackgroundView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setFadingEdgeLength(AndroidUtilities.dp(8));
            setVerticalFadingEdgeEnabled(true);
            setWillNotDraw(false);

            imageFrameLayout = new FrameLayout(context);
            // 190dp square frame that holds the GL icon and both logos, stacked.
            addView(imageFrameLayout, LayoutHelper.createLinear(190, 190, Gravity.CENTER_HORIZONTAL));

            glIconTextureView = new GLIconTextureView(context, 0);
            imageFrameLayout.addView(glIconTextureView, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT
            ));
            glIconTextureView.mRenderer.shouldSkipStarInit = true;

            premiumLogoImageView = new AppCompatImageView(context);
            premiumLogoImageView.setImageResource(
                    themeType != null
                            ? themeType.getLogoResId()
                            : R.drawable.fork_premium_logo
            );
            imageFrameLayout.addView(premiumLogoImageView, LayoutHelper.createFrame(
                    LayoutHelper.WRAP_CONTENT,
                    LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER,
                    0f,
                    32f,
                    0f,
                    0f
            ));

            liteLogoImageView = new AppCompatImageView(context);
            liteLogoImageView.setImageResource(R.drawable.fork_premium_logo_lite);
            imageFrameLayout.addView(liteLogoImageView, LayoutHelper.createFrame(
                    LayoutHelper.WRAP_CONTENT,
                    LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER,
                    0f,
                    32f,
                    0f,
                    0f
            ));
            // The lite logo starts invisible and 16dp low; updateLogoTransition moves and fades it
            // with the tab transition.
            liteLogoImageView.setAlpha(0f);
            liteLogoImageView.setTranslationY(AndroidUtilities.dp(16));
            // Clipping is off so the logos can move outside their frame during the transition.
            imageFrameLayout.setClipChildren(false);
            setClipChildren(false);

            titleView = new TextView(context);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            ViewExtKt.withMediumTypeface(titleView);
            addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, Gravity.CENTER_HORIZONTAL, 16, 32, 16, 0));

            // Picks at most one decoration per theme: snowflakes for new year, hearts or petals
            // for valentine, fireworks for birthday, none otherwise.
            if (themeType == ForkPremiumThemeType.NEW_YEAR) {
                fireworksEffect = null;
                snowflakesEffect = new SnowflakesEffect(1);
                snowflakesEffect.isForceActive = true;
                snowflakesEffect.setColorKey(Theme.key_chats_menuName);
                particlesEffect = null;
            } else if (themeType == ForkPremiumThemeType.VALENTINE) {
                fireworksEffect = null;
                snowflakesEffect = null;
                // Valentine picks hearts or petals at random each time the header is built.
                particlesEffect = Utilities.fastRandom.nextBoolean()
                        ? new HeartsEffect()
                        : new PetalsEffect();
                textBlurParticlesPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                textBlurMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textBlurMaskPaint.setStyle(Paint.Style.FILL);
                textBlurMaskPaint.setColor(Color.WHITE);
                textBlurMaskBlendPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // DST_IN keeps the destination only where the mask has alpha, so the blurred mask
                // cuts the panel to a soft-edged rounded rectangle.
                textBlurMaskBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // Frosted text panels are drawn only on high-end devices; other devices draw the
                // particles directly.
                shouldDrawTextBlur = SharedConfig.deviceIsHigh();
            } else if (themeType == ForkPremiumThemeType.BIRTHDAY) {
                fireworksEffect = new FireworksEffect();
                fireworksEffect.extraScale = 3f;
                snowflakesEffect = null;
                particlesEffect = null;
            } else {
                fireworksEffect = null;
                snowflakesEffect = null;
                particlesEffect = null;
            }

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleView.setLineSpacing(AndroidUtilities.dp(2), 1f);
            subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 16, 7, 16, 0));

            // The block is clipped to its 12dp rounded outline so the pager and the lists cannot
            // draw past the rounded corners.
            tierBlockContainer = new FrameLayout(context);
            tierBlockContainer.setBackground(Theme.createRoundRectDrawable(
                    AndroidUtilities.dp(12),
                    Theme.getColor(Theme.key_dialogBackground)
            ));
            tierBlockContainer.setClipToOutline(true);
            tierBlockContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), AndroidUtilities.dp(12));
                }
            });

            tierTabbedPager = new TabbedViewPager(context);
            tierTabbedPager.setTabsResourcesProvider(tierTabResourcesProvider);
            // Views are created per visible tab, and pages are added in the same order as
            // visibleTabs, so a page position equals the tab's index.
            for (ForkPremiumTab tab : visibleTabs) {
                tierTabViews.put(tab, createTierTabViews(context, tab));
            }
            if (visibleTabs.contains(ForkPremiumTab.LITE)) {
                tierPages.add(new AbstractTabbedViewPage(resourceManager.getValue().getString(R.string.fork_premium_tab_lite), 0) {
                    @Override
                    public View getView() {
                        return tierTabViews.get(ForkPremiumTab.LITE).container;
                    }
                });
            }
            tierPages.add(new AbstractTabbedViewPage(resourceManager.getValue().getString(R.string.fork_premium_tab_premium), 0) {
                @Override
                public View getView() {
                    return tierTabViews.get(ForkPremiumTab.PREMIUM).container;
                }
            });
            tierTabbedPager.init(new TabbedViewPagerDelegate() {
                @Override
                public List<AbstractTabbedViewPage> getPages() {
                    return tierPages;
                }

                @Override
                public void onPageChanged(AbstractTabbedViewPage oldPage, AbstractTabbedViewPage newPage, int oldPosition, int position) {
                    // Maps the new page position to its tab, applies that tab's mode, refreshes
                    // its list, re-marks the shared selection, and reports tab and plan.
                    ForkPremiumTab tab = visibleTabs.get(position);
                    currentTierTab = tab;
                    applyScreenMode(tab);
                    TierTabViews tierTabViews = BackgroundView.this.tierTabViews.get(tab);
                    if (tierTabViews != null) {
                        tierTabViews.adapter.notifyDataSetChanged();
                        tierTabViews.listView.requestLayout();
                    }
                    updateSelectedTierViews(false);
                    presenter.onTierTabSelected(tab);
                    presenter.onPlanSelected(getSelectedTier(tab));
                }
            }, ViewPagerFixed.TabsView.TabType.TITLE, 0, true);
            // Offers keep the pager fixed, since their tabs are hidden.
            tierTabbedPager.getPager().setSwipeDisabled(isOffer);
            tierTabbedPager.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
            tierTabbedPager.getPager().setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
            tierTabbedPager.getTabsView().setColors(
                    Theme.key_profile_tabSelectedLine,
                    Theme.key_profile_tabSelectedText,
                    Theme.key_profile_tabText,
                    Theme.key_profile_tabSelector,
                    Theme.key_dialogBackground
            );
            tierTabbedPager.getTabsView().setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
            // Jumps pager and indicator to the opening tab without animation.
            tierTabbedPager.getPager().setPosition(visibleTabs.indexOf(initialTab));
            tierTabbedPager.getTabsView().selectTabWithId(visibleTabs.indexOf(initialTab), 1f);
            applyTierTabAccentColor(
                    initialTab == ForkPremiumTab.LITE
                            ? liteTabAccentColor
                            : premiumTabAccentColor
            );

            tierTabsDivider = new View(context);
            tierTabsDivider.setBackgroundColor(Theme.getColor(Theme.key_divider));
            tierBlockContainer.addView(tierTabbedPager, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    AndroidUtilities.dp(44) + 1
            ));
            tierBlockContainer.addView(tierTabsDivider, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    1,
                    Gravity.TOP,
                    0f,
                    44f,
                    0f,
                    0f
            ));
            addView(tierBlockContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 16, 12, 8));

            // With an offer or a single tab, the tab strip and divider are hidden and the pager
            // moves up to the block's top.
            if (isOffer || visibleTabs.size() == 1) {
                tierTabbedPager.getTabsView().setVisibility(View.GONE);
                tierTabsDivider.setVisibility(View.GONE);
                ViewGroup.LayoutParams tierPagerLayoutParams = tierTabbedPager.getPager().getLayoutParams();
                if (tierPagerLayoutParams instanceof MarginLayoutParams) {
                    ((MarginLayoutParams) tierPagerLayoutParams).topMargin = 0;
                }
            }
        }

        public ForkPremiumTab getCurrentTierTab() {
            return currentTierTab;
        }

        public boolean selectTierTab(@NonNull ForkPremiumTab tierTab) {
            return selectTierTab(tierTab, false);
        }

        /**
         * Moves the pager to a tab, either by scrolling the indicator or by jumping. When the tab
         * is already current, mode, rows and check marks are refreshed here instead. Returns
         * whether the tab was different.
         */
        public boolean selectTierTab(@NonNull ForkPremiumTab tierTab, boolean animated) {
            boolean tabChanged = currentTierTab != tierTab;
            if (animated && tabChanged) {
                ViewPagerFixed.TabsView tabsView = tierTabbedPager.getTabsView();
                // An animated request is dropped while the indicator is already moving or is
                // already at the target, and the method still reports the tab as changed.
                if (tabsView.isAnimatingIndicator() || tabsView.getCurrentPosition() == visibleTabs.indexOf(tierTab)) {
                    return tabChanged;
                }
                tabsView.scrollToTab(visibleTabs.indexOf(tierTab), visibleTabs.indexOf(tierTab));
            } else {
                tierTabbedPager.getPager().setPosition(visibleTabs.indexOf(tierTab));
                tierTabbedPager.getPager().updateCurrent();
                tierTabbedPager.getTabsView().selectTabWithId(visibleTabs.indexOf(tierTab), 1f);
            }
            if (!tabChanged) {
                currentTierTab = tierTab;
                applyScreenMode(tierTab);
                updateSelectedTierViews(false);
            }
            return tabChanged;
        }

        /**
         * Builds one tab's page: a non-scrolling tier list with a per-tab adapter, a rounded press
         * selector and an empty-state overlay in one frame.
         */
        private TierTabViews createTierTabViews(Context context, ForkPremiumTab tab) {
            RecyclerListView listView = new RecyclerListView(context);
            listView.setLayoutParams(LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT
            ));
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            listView.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
            // The 8dp top padding, absent for offers, is the same 8dp counted in
            // updateTierBlockHeight's pager height.
            listView.setPadding(0, isOffer ? 0 : AndroidUtilities.dp(8), 0, 0);
            listView.setClipToPadding(true);
            listView.setLayoutManager(new LinearLayoutManager(context));
            listView.setHasFixedSize(true);
            listView.setItemAnimator(null);
            // The adapter reads getTierList(tab) on every call, so replacing a tab's tiers only
            // needs a notify, not a new adapter.
            RecyclerListView.SelectionAdapter adapter = new RecyclerListView.SelectionAdapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    PremiumGradient.PremiumGradientTools tierGradientTools = getTierGradientTools(tab);
                    // Tier view whose discount badge is painted with the tab's tier gradient
                    // before its children are drawn.
                    PremiumTierView tierView = new PremiumTierView(context) {
                        @Override
                        protected void dispatchDraw(Canvas canvas) {
                            if (discountView.getVisibility() == View.VISIBLE) {
                                RectF bounds = AndroidUtilities.rectTmp;
                                bounds.set(discountView.getLeft(), discountView.getTop(), discountView.getRight(), discountView.getBottom());

                                List<PremiumPreviewFragment.SubscriptionTier> tierList = getTierList(tab);
                                int position = tierList.indexOf(tier);
                                if (position < 0) {
                                    position = 0;
                                }
                                // Shifts the gradient by the rows below this tier; with three
                                // tiers of 60px, position 1 gives an offset of 120px, and an
                                // unknown tier counts as position 0.
                                int offset = getMeasuredHeight() * (tierList.size() - position);

                                tierGradientTools.gradientMatrix(
                                        0,
                                        0,
                                        getMeasuredWidth(),
                                        totalTiersGradientHeight,
                                        0,
                                        -offset
                                );
                                canvas.drawRoundRect(bounds, AndroidUtilities.dp(6), AndroidUtilities.dp(6), tierGradientTools.paint);
                            }

                            super.dispatchDraw(canvas);
                        }
                    };
                    // The check circle uses the same gradient placement as the badge, so circle
                    // and badge colors match for each row.
                    tierView.setCirclePaintProvider(view -> {
                        List<PremiumPreviewFragment.SubscriptionTier> tierList = getTierList(tab);
                        int position = tierList.indexOf(tierView.getTier());
                        if (position < 0) {
                            position = 0;
                        }
                        int offset = tierView.getMeasuredHeight() * (tierList.size() - position);

                        tierGradientTools.gradientMatrix(
                                0,
                                0,
                                tierView.getMeasuredWidth(),
                                totalTiersGradientHeight,
                                0,
                                -offset
                        );

                        return tierGradientTools.paint;
                    });
                    tierView.setLayoutParams(LayoutHelper.createRecycler(
                            LayoutHelper.MATCH_PARENT,
                            LayoutHelper.WRAP_CONTENT
                    ));
                    return new RecyclerListView.Holder(tierView);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    PremiumTierView tierView = (PremiumTierView) holder.itemView;
                    PremiumPreviewFragment.SubscriptionTier tier = getTierList(tab).get(position);
                    // Every row but the last gets a divider.
                    boolean needDivider = position != getItemCount() - 1;
                    // Placeholder tiers draw the single shared flicker view; real tiers bind their
                    // data.
                    if (tier.isLoadingPlaceholder) {
                        tierView.bindLoading(getLoadingViewSafe(context), needDivider);
                    } else {
                        tierView.bind(tier, needDivider);
                    }
                    // Check state comes from the shared index, so the same position is checked on
                    // both tabs.
                    tierView.setChecked(selectedTierIndex == position, false);
                }

                // A row is clickable only when its position is still valid, nothing is loading,
                // and its option is not the current subscription.
                @Override
                public boolean isEnabled(RecyclerView.ViewHolder holder) {
                    int position = holder.getAdapterPosition();
                    List<PremiumPreviewFragment.SubscriptionTier> tiers = getTierList(tab);
                    return position >= 0
                            && position < tiers.size()
                            && !isLoading
                            && !tiers.get(position).subscriptionOption.current;
                }

                @Override
                public int getItemCount() {
                    return getTierList(tab).size();
                }
            };
            listView.setAdapter(adapter);
            // Ignores disabled rows, stale positions and placeholders; otherwise stores the shared
            // index, tells the presenter and animates the check marks.
            listView.setOnItemClickListener((view, position) -> {
                if (!view.isEnabled()) {
                    return;
                }

                List<PremiumPreviewFragment.SubscriptionTier> tiers = getTierList(tab);
                if (position < 0 || position >= tiers.size() || !(view instanceof PremiumTierView)) {
                    return;
                }

                PremiumPreviewFragment.SubscriptionTier tier = tiers.get(position);
                if (tier == null || tier.isLoadingPlaceholder) {
                    return;
                }

                selectedTierIndex = position;
                presenter.onPlanSelected(tier);
                updateSelectedTierViews(true);
            });

            // The path and radii array are allocated once and reused on every selector draw.
            Path roundedItemSelectorPath = new Path();
            float[] radii = new float[8];
            // Rounds the pressed-item selector at the bottom corners of the last tier
            listView.setSelectorTransformer(canvas -> {
                View pressedView = listView.getPressedChildView();
                int pressedPosition = pressedView == null
                        ? RecyclerView.NO_POSITION
                        : listView.getChildViewHolder(pressedView).getAdapterPosition();

                roundedItemSelectorPath.rewind();
                Rect selectorBounds = listView.getSelectorRect();
                RectF selectorRect = AndroidUtilities.rectTmp;
                selectorRect.set(
                        selectorBounds.left,
                        selectorBounds.top,
                        selectorBounds.right,
                        selectorBounds.bottom
                );
                Arrays.fill(radii, 0f);
                // Radii run in pairs from top-left clockwise, so entries 4..7 are bottom-right and
                // bottom-left; only the last row's selector gets the block's 12dp bottom rounding.
                if (pressedPosition == adapter.getItemCount() - 1) {
                    Arrays.fill(radii, 4, 8, AndroidUtilities.dp(12));
                }
                roundedItemSelectorPath.addRoundRect(selectorRect, radii, Path.Direction.CW);
                canvas.clipPath(roundedItemSelectorPath);
            });

            // The empty state sits on top of the list in the same frame and stays hidden until
            // updateTierEmptyStates binds it.
            TierEmptyStateView emptyStateView = new TierEmptyStateView(context);
            FrameLayout container = new FrameLayout(context);
            container.setLayoutParams(LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT
            ));
            container.addView(listView, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT
            ));
            container.addView(emptyStateView, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT
            ));

            return new TierTabViews(container, listView, adapter, emptyStateView);
        }

        /**
         * Groups what one tab's page needs: its container for the pager, its list and adapter for
         * refreshes, and its empty state.
         */
        private final class TierTabViews {
            final FrameLayout container;
            final RecyclerListView listView;
            final RecyclerListView.SelectionAdapter adapter;
            final TierEmptyStateView emptyState;

            TierTabViews(
                    FrameLayout container,
                    RecyclerListView listView,
                    RecyclerListView.SelectionAdapter adapter,
                    TierEmptyStateView emptyState
            ) {
                this.container = container;
                this.listView = listView;
                this.adapter = adapter;
                this.emptyState = emptyState;
            }
        }

        private void notifyTierListAdapters() {
            for (TierTabViews tierTabViews : tierTabViews.values()) {
                tierTabViews.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Refreshes every tab after new tiers arrive: rebinding, check marks, empty states, then a
         * relayout so the tier block height is recomputed.
         */
        public void notifyTierListsUpdated() {
            notifyTierListAdapters();
            updateSelectedTierViews(false);
            updateTierEmptyStates();
            requestLayout();
        }

        /**
         * Sets check marks by tier identity on every view the list holds: attached, hidden, cached
         * and attached-scrap children. A recycled view then comes back with the right state.
         */
        private void updateSelectionForList(
                RecyclerListView listView,
                PremiumPreviewFragment.SubscriptionTier selectedTier,
                boolean animated
        ) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if (child instanceof PremiumTierView) {
                    PremiumTierView tierView = (PremiumTierView) child;
                    tierView.setChecked(tierView.getTier() == selectedTier, animated);
                }
            }

            for (int i = 0; i < listView.getHiddenChildCount(); i++) {
                View child = listView.getHiddenChildAt(i);
                if (child instanceof PremiumTierView) {
                    PremiumTierView tierView = (PremiumTierView) child;
                    tierView.setChecked(tierView.getTier() == selectedTier, animated);
                }
            }

            for (int i = 0; i < listView.getCachedChildCount(); i++) {
                View cachedChild = listView.getCachedChildAt(i);
                if (cachedChild instanceof PremiumTierView) {
                    PremiumTierView tierView = (PremiumTierView) cachedChild;
                    tierView.setChecked(tierView.getTier() == selectedTier, animated);
                }
            }

            for (int i = 0; i < listView.getAttachedScrapChildCount(); i++) {
                View attachedChild = listView.getAttachedScrapChildAt(i);
                if (attachedChild instanceof PremiumTierView) {
                    PremiumTierView tierView = (PremiumTierView) attachedChild;
                    tierView.setChecked(tierView.getTier() == selectedTier, animated);
                }
            }
        }

        /**
         * Resolves the shared index against each tab's list; only the visible tab animates, and
         * the other tabs are fully rebound.
         */
        private void updateSelectedTierViews(boolean animated) {
            for (Map.Entry<ForkPremiumTab, TierTabViews> entry : tierTabViews.entrySet()) {
                ForkPremiumTab tab = entry.getKey();
                TierTabViews views = entry.getValue();
                List<PremiumPreviewFragment.SubscriptionTier> tierList = getTierList(tab);
                PremiumPreviewFragment.SubscriptionTier selectedTier =
                        selectedTierIndex >= 0 && selectedTierIndex < tierList.size()
                                ? tierList.get(selectedTierIndex)
                                : null;
                boolean shouldAnimateList = animated && tab == currentTierTab;
                updateSelectionForList(views.listView, selectedTier, shouldAnimateList);
                if (!shouldAnimateList) {
                    views.adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Sizes the pager to the tallest tab so switching tabs never changes the block height.
         * With two tabs and tiers of 180px the pager gets 44dp + 8dp + 180 + 1.
         */
        private void updateTierBlockHeight(int width) {
            if (width > 0) {
                int maxHeight = 0;
                for (ForkPremiumTab tab : visibleTabs) {
                    maxHeight = Math.max(maxHeight, measureGradientForTiers(getTierList(tab), width));
                    maxHeight = Math.max(maxHeight, measureLaidOutTiers(tab));
                }
                // This maximum is also the span of every tier row's gradient.
                totalTiersGradientHeight = maxHeight;
                int pagerHeight = isOffer
                        ? totalTiersGradientHeight
                        : visibleTabs.size() == 1
                        ? AndroidUtilities.dp(8) + totalTiersGradientHeight + 1
                        : AndroidUtilities.dp(44) + AndroidUtilities.dp(8) + totalTiersGradientHeight + 1;
                ViewGroup.LayoutParams layoutParams = tierTabbedPager.getLayoutParams();
                if (layoutParams != null && layoutParams.height != pagerHeight) {
                    layoutParams.height = pagerHeight;
                    tierTabbedPager.setLayoutParams(layoutParams);
                }
            }
        }

        /**
         * Counts only children currently attached to the list and bound to its current tiers. A
         * tab whose list has not been laid out since its tiers changed contributes 0 here.
         */
        private int measureLaidOutTiers(@NonNull ForkPremiumTab tab) {
            TierTabViews tierTabViews = this.tierTabViews.get(tab);
            if (tierTabViews == null) {
                return 0;
            }
            RecyclerListView listView = tierTabViews.listView;
            int height = 0;
            for (int i = 0; i < listView.getChildCount(); i++) {
                // Rows of a replaced list (such as the loading placeholders) have no position
                // until the list lays out again.
                if (listView.getChildViewHolder(listView.getChildAt(i)).getAdapterPosition() != RecyclerView.NO_POSITION) {
                    height += listView.getChildAt(i).getMeasuredHeight();
                }
            }
            return height;
        }

        /**
         * Estimates a tab's list height: fixed-height tiers add the fixed value, and others are
         * bound to a reused dummy view and measured at the exact width, at most the display
         * height.
         */
        private int measureGradientForTiers(List<PremiumPreviewFragment.SubscriptionTier> tiers, int width) {
            int height = 0;
            int spec = MeasureSpec.makeMeasureSpec(AndroidUtilities.displaySize.y, MeasureSpec.AT_MOST);
            for (int i = 0; i < tiers.size(); i++) {
                PremiumPreviewFragment.SubscriptionTier tier = tiers.get(i);
                if (PremiumTierView.hasFixedHeight(tier)) {
                    height += PremiumTierView.getFixedHeight();
                    continue;
                }

                if (dummyTierCell == null) {
                    dummyTierCell = new PremiumTierView(getContext());
                }
                dummyTierCell.bind(tier, false);
                dummyTierCell.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), spec);
                height += dummyTierCell.getMeasuredHeight();
            }
            return height;
        }

        private PremiumTierView dummyTierCell;

        /**
         * Text is set only when it differs, avoiding relayout on the per-frame mode updates.
         */
        public void updateText(String title, String subtitle) {
            if (!TextUtils.equals(titleView.getText(), title)) {
                titleView.setText(title);
            }

            CharSequence subtitleText = AndroidUtilities.replaceTags(subtitle);
            if (!TextUtils.equals(subtitleView.getText(), subtitleText)) {
                subtitleView.setText(subtitleText);
            }
        }

        /**
         * Cross-fades the logos. At progress 0 the premium logo sits at offsetY and is fully
         * visible while lite is 6.4dp lower and transparent. At progress 1 premium has risen 4dp
         * and faded out while lite, 16dp lower, is fully visible.
         */
        public void updateLogoTransition(float offsetY, float scale, float alpha, float progress) {
            float clampedProgress = Utilities.clamp(progress, 1f, 0f);
            float travelDistance = AndroidUtilities.dp(16);
            premiumLogoImageView.setTranslationY(offsetY - travelDistance * clampedProgress * 0.25f);
            premiumLogoImageView.setScaleX(scale);
            premiumLogoImageView.setScaleY(scale);
            premiumLogoImageView.setAlpha(alpha * (1f - clampedProgress));

            liteLogoImageView.setTranslationY(offsetY + travelDistance * (0.4f + 0.6f * clampedProgress));
            liteLogoImageView.setScaleX(scale);
            liteLogoImageView.setScaleY(scale);
            liteLogoImageView.setAlpha(alpha * clampedProgress);
        }

        /**
         * The tier width excludes the block's 12dp side margins, and the pager height is fixed
         * before the column is measured so it takes effect in this same pass.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            updateTierBlockHeight(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - AndroidUtilities.dp(24)));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            syncSubtitleMinLines();
            if (gradientUnderlay != null) {
                gradientUnderlay.measure(widthMeasureSpec, heightMeasureSpec);
            }
            // Run after measuring because it copies the active tab's measured size.
            preWarmOffscreenTierLists();
        }

        /**
         * Measures and lays out off-screen tab pages, those with no parent, at the active page's
         * size so their lists have laid-out rows before they are shown.
         */
        private void preWarmOffscreenTierLists() {
            TierTabViews activeTierTabViews = tierTabViews.get(currentTierTab);
            if (activeTierTabViews == null) {
                return;
            }

            View activeContainer = activeTierTabViews.container;
            int measuredWidth = activeContainer.getMeasuredWidth();
            int measuredHeight = activeContainer.getMeasuredHeight();
            if (measuredWidth <= 0 || measuredHeight <= 0) {
                return;
            }

            int exactWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
            int exactHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
            for (TierTabViews tierTabViews : tierTabViews.values()) {
                View container = tierTabViews.container;
                if (container != activeContainer && container.getParent() == null) {
                    container.measure(exactWidthSpec, exactHeightSpec);
                    container.layout(0, 0, measuredWidth, measuredHeight);
                }
            }
        }

        /**
         * Reserves the line count of the longest subtitle among all modes; if premium wraps to 2
         * lines and lite to 3, minLines becomes 3 and switching tabs keeps the header height.
         */
        private void syncSubtitleMinLines() {
            int textWidth = subtitleView.getMeasuredWidth() - subtitleView.getCompoundPaddingLeft() - subtitleView.getCompoundPaddingRight();
            if (textWidth <= 0) {
                return;
            }

            int requiredLineCount = 1;
            for (ForkPremiumScreenMode screenMode : screenModes.values()) {
                String subtitle = screenMode.getSubtitleText();
                if (subtitle.isEmpty()) {
                    continue;
                }

                CharSequence preparedSubtitle = AndroidUtilities.replaceTags(subtitle);
                StaticLayout layout = StaticLayout.Builder
                        .obtain(preparedSubtitle, 0, preparedSubtitle.length(), subtitleView.getPaint(), textWidth)
                        .setIncludePad(false)
                        .setLineSpacing(subtitleView.getLineSpacingExtra(), subtitleView.getLineSpacingMultiplier())
                        .build();
                requiredLineCount = Math.max(requiredLineCount, layout.getLineCount());
            }

            if (subtitleView.getMinLines() != requiredLineCount) {
                subtitleView.setMinLines(requiredLineCount);
            }
        }

        /**
         * The bottom fading edge appears only while the tier block is visible.
         */
        @Override
        protected float getBottomFadingEdgeStrength() {
            return tierBlockContainer.getVisibility() == View.VISIBLE ? 1f : 0f;
        }

        /**
         * Frees the blur bitmaps and render node; dispatchDraw creates them again on demand after
         * a reattach.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (blurBitmap != null) {
                blurBitmap.recycle();
                blurBitmap = null;
            }
            blurCanvas = null;
            for (int i = 0; i < 2; i++) {
                if (cachedRegionBitmaps[i] != null) {
                    cachedRegionBitmaps[i].recycle();
                    cachedRegionBitmaps[i] = null;
                }
                cachedRegionCanvases[i] = null;
                isRegionCacheValid[i] = false;
                if (cachedMaskBitmaps[i] != null) {
                    cachedMaskBitmaps[i].recycle();
                    cachedMaskBitmaps[i] = null;
                }
                cachedMaskCanvases[i] = null;
                isMaskCacheValid[i] = false;
                cachedMaskInnerRects[i].setEmpty();
            }
            blurFrameCounter = 0;
            particlesBlurRenderNode = null;
        }

        /**
         * With frosted text, particles go into an offscreen bitmap that is drawn once directly and
         * once blurred behind the title and subtitle. Other themes draw their decoration straight
         * onto the canvas. Children are drawn last, over everything.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (shouldDrawTextBlur && particlesEffect != null) {
                int width = getWidth();
                int height = getHeight();
                if (width <= 0 || height <= 0) {
                    super.dispatchDraw(canvas);
                    return;
                }
                // The offscreen bitmap follows the view's size; a size change recycles the old
                // bitmap.
                if (blurBitmap == null || blurBitmap.getWidth() != width || blurBitmap.getHeight() != height) {
                    if (blurBitmap != null) {
                        blurBitmap.recycle();
                    }
                    blurBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    blurCanvas = new Canvas(blurBitmap);
                }
                blurBitmap.eraseColor(Color.TRANSPARENT);
                if (particlesEffect != null) {
                    particlesEffect.onDraw(this, blurCanvas);
                }
                canvas.drawBitmap(blurBitmap, 0, 0, null);

                boolean canUseRenderNodeBlur = canUseRenderNodeBlur(canvas);
                if (canUseRenderNodeBlur) {
                    updateParticlesBlurRenderNode(width, height);
                }
                // With a render node the blur is redone each frame; otherwise frames 0, 2, 4
                // recompute and frames 1, 3 reuse the cached regions.
                boolean shouldRecomputeRegions = canUseRenderNodeBlur || ((blurFrameCounter++ % 2) == 0);
                if (getTextBounds(titleView, textBoundsExpandPadding, titleTextBounds)) {
                    drawBlurredRegion(canvas, blurBitmap, titleTextBounds, 0, shouldRecomputeRegions, canUseRenderNodeBlur);
                }
                if (getTextBounds(subtitleView, textBoundsExpandPadding, subtitleTextBounds)) {
                    drawBlurredRegion(canvas, blurBitmap, subtitleTextBounds, 1, shouldRecomputeRegions, canUseRenderNodeBlur);
                }
            } else if (particlesEffect != null) {
                particlesEffect.onDraw(this, canvas);
            } else if (snowflakesEffect != null) {
                snowflakesEffect.onDraw(this, canvas);
            } else if (fireworksEffect != null) {
                fireworksEffect.onDraw(this, canvas);
            }
            super.dispatchDraw(canvas);
        }

        /**
         * Hides the tier block for premium users or when both tier lists are empty. The first
         * call, or any call that shows the block, sets visibility directly. A later hide of a
         * shown block animates it away.
         */
        public void updateViews() {
            boolean hideTierBlock = ForkPremiumHelper.isPremium()
                    || (premiumSubscriptionTiers.isEmpty() && liteSubscriptionTiers.isEmpty());

            if (!setTierBlockVisibility || !hideTierBlock) {
                tierBlockContainer.setVisibility(hideTierBlock ? GONE : VISIBLE);
                setTierBlockVisibility = true;
            } else if (tierBlockContainer.getVisibility() == VISIBLE && isTiersListViewVisible) {
                View container = tierBlockContainer;
                // Scales and fades the block from 1 to 0 over 250 ms, while the other children
                // slide down by its height as the animation progresses.
                ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(250);

                animator.addUpdateListener(valueAnimator -> {
                    float value = (float) valueAnimator.getAnimatedValue();
                    container.setAlpha(value);
                    container.setScaleX(value);
                    container.setScaleY(value);

                    // The animated fraction runs 0 to 1 while the value runs 1 to 0, so
                    // translations grow as the block shrinks.
                    float clampedValue = animator.getAnimatedFraction();

                    for (int i = 0; i < backgroundView.getChildCount(); i++) {
                        View child = backgroundView.getChildAt(i);
                        if (child == container) {
                            continue;
                        }

                        float targetTranslation = 0f;

                        // The logo frame gets 15dp less than the others, and the remaining
                        // children 8dp more, on top of the block height.
                        if (child == imageFrameLayout) {
                            targetTranslation -= AndroidUtilities.dp(15) * clampedValue;
                        } else {
                            targetTranslation += AndroidUtilities.dp(8) * clampedValue;
                        }

                        targetTranslation += container.getMeasuredHeight() * clampedValue;

                        child.setTranslationY(targetTranslation);
                    }

                    LinearLayout.LayoutParams params = (LayoutParams) backgroundView.subtitleView.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (int) (AndroidUtilities.dp(8) * clampedValue));
                    backgroundView.subtitleView.setLayoutParams(params);
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once gone, the block no longer takes layout space, so the slide
                        // translations are reset to avoid a double offset.
                        container.setVisibility(GONE);

                        for (int i = 0; i < backgroundView.getChildCount(); i++) {
                            View child = backgroundView.getChildAt(i);
                            if (child != tierBlockContainer) {
                                child.setTranslationY(0f);
                            }
                        }
                    }
                });
                animator.setInterpolator(CubicBezierInterpolator.DEFAULT);
                animator.start();
            }

            isTiersListViewVisible = !hideTierBlock;
        }

        /**
         * Unions the line boxes of the text layout, moves them into this view's coordinates
         * including translation, and grows them by the padding; returns false when there is no
         * layout or no line.
         */
        private boolean getTextBounds(TextView textView, float padding, RectF outBounds) {
            if (textView == null || textView.getLayout() == null) {
                outBounds.setEmpty();
                return false;
            }
            Layout layout = textView.getLayout();
            if (layout.getLineCount() == 0) {
                outBounds.setEmpty();
                return false;
            }
            int paddingLeft = textView.getCompoundPaddingLeft();
            int paddingTop = textView.getCompoundPaddingTop();
            float minLeft = Float.MAX_VALUE;
            float maxRight = -Float.MAX_VALUE;
            float minTop = Float.MAX_VALUE;
            float maxBottom = -Float.MAX_VALUE;
            for (int i = 0; i < layout.getLineCount(); i++) {
                float lineLeft = paddingLeft + layout.getLineLeft(i);
                float lineRight = paddingLeft + layout.getLineRight(i);
                minLeft = Math.min(minLeft, lineLeft);
                maxRight = Math.max(maxRight, lineRight);
                minTop = Math.min(minTop, paddingTop + layout.getLineTop(i));
                maxBottom = Math.max(maxBottom, paddingTop + layout.getLineBottom(i));
            }
            float offsetX = textView.getLeft() + textView.getTranslationX();
            float offsetY = textView.getTop() + textView.getTranslationY();
            outBounds.set(minLeft + offsetX - padding, minTop + offsetY - padding, maxRight + offsetX + padding, maxBottom + offsetY + padding);
            return true;
        }

        private void expandRect(RectF source, RectF dest, float padding) {
            dest.set(source.left - padding, source.top - padding, source.right + padding, source.bottom + padding);
        }

        /**
         * Reuses a bitmap of the same size, erasing it if asked, or recycles it and returns a new
         * one, so callers must store the returned reference.
         */
        private Bitmap ensureBitmap(Bitmap current, int width, int height, boolean eraseIfReused) {
            if (current != null && current.getWidth() == width && current.getHeight() == height) {
                if (eraseIfReused) {
                    current.eraseColor(Color.TRANSPARENT);
                }
                return current;
            }
            if (current != null) {
                current.recycle();
            }
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * Treats rectangles within half a pixel on every edge as equal, which keeps subpixel
         * jitter from rebuilding the mask.
         */
        private boolean areBoundsEqual(RectF left, RectF right) {
            return Math.abs(left.left - right.left) <= 0.5f
                    && Math.abs(left.top - right.top) <= 0.5f
                    && Math.abs(left.right - right.right) <= 0.5f
                    && Math.abs(left.bottom - right.bottom) <= 0.5f;
        }

        /**
         * The render-node path needs API 31 or later, the new-blur setting, a hardware canvas and
         * frosted text enabled.
         */
        private boolean canUseRenderNodeBlur(Canvas canvas) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && SharedConfig.useNewBlur
                    && canvas.isHardwareAccelerated()
                    && shouldDrawTextBlur;
        }

        /**
         * Records the current particle bitmap into a node that carries a 20px blur effect; the
         * node is created once and re-recorded every frame.
         */
        private void updateParticlesBlurRenderNode(int width, int height) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || blurBitmap == null) {
                return;
            }
            if (particlesBlurRenderNode == null) {
                particlesBlurRenderNode = new RenderNode("ForkPremiumParticlesBlur");
                particlesBlurRenderNode.setClipToBounds(true);
                particlesBlurRenderNode.setRenderEffect(RenderEffect.createBlurEffect(20f, 20f, Shader.TileMode.CLAMP));
            }
            particlesBlurRenderNode.setPosition(0, 0, width, height);
            android.graphics.RecordingCanvas recordingCanvas = particlesBlurRenderNode.beginRecording(width, height);
            recordingCanvas.drawBitmap(blurBitmap, 0f, 0f, null);
            particlesBlurRenderNode.endRecording();
        }

        /**
         * Draws one frosted panel. It takes a region around the text bounds, builds a
         * half-resolution soft mask, fills the region with white plus blurred particles through
         * that mask, and paints it at alpha 228.
         */
        private void drawBlurredRegion(
                Canvas canvas,
                Bitmap source,
                RectF bounds,
                int cacheIndex,
                boolean shouldRecomputeRegions,
                boolean canUseRenderNodeBlur
        ) {
            if (bounds == null || source == null || textBlurParticlesPaint == null || textBlurMaskPaint == null || textBlurMaskBlendPaint == null) {
                return;
            }
            expandRect(bounds, innerBlurRect, blurInnerPadding);
            expandRect(innerBlurRect, outerBlurRect, blurFeatherPadding);
            // The sampled region is the feathered rectangle plus 10dp, clamped to the bitmap; an
            // empty result draws nothing.
            int left = Math.max(0, (int) Math.floor(outerBlurRect.left) - blurSamplePadding);
            int top = Math.max(0, (int) Math.floor(outerBlurRect.top) - blurSamplePadding);
            int right = Math.min(source.getWidth(), (int) Math.ceil(outerBlurRect.right) + blurSamplePadding);
            int bottom = Math.min(source.getHeight(), (int) Math.ceil(outerBlurRect.bottom) + blurSamplePadding);
            if (right <= left || bottom <= top) {
                return;
            }
            int regionWidth = right - left;
            int regionHeight = bottom - top;
            // The mask has half the resolution, rounded up; a 201x81 region gives a 101x41 mask,
            // scaled by about 0.5.
            int maskWidth = Math.max(1, (regionWidth + 1) / 2);
            int maskHeight = Math.max(1, (regionHeight + 1) / 2);
            float maskScaleX = maskWidth / (float) regionWidth;
            float maskScaleY = maskHeight / (float) regionHeight;
            float scaledCornerRadius = blurCornerRadius * Math.min(maskScaleX, maskScaleY);
            boolean sizeChanged = cachedMaskBitmaps[cacheIndex] == null
                    || cachedMaskBitmaps[cacheIndex].getWidth() != maskWidth
                    || cachedMaskBitmaps[cacheIndex].getHeight() != maskHeight;

            cachedMaskBitmaps[cacheIndex] = ensureBitmap(cachedMaskBitmaps[cacheIndex], maskWidth, maskHeight, false);
            Bitmap maskBitmap = cachedMaskBitmaps[cacheIndex];
            if (cachedMaskCanvases[cacheIndex] == null || sizeChanged) {
                cachedMaskCanvases[cacheIndex] = new Canvas(maskBitmap);
            }
            Canvas maskCanvas = cachedMaskCanvases[cacheIndex];

            blurLocalInnerRect.set(
                    (innerBlurRect.left - left) * maskScaleX,
                    (innerBlurRect.top - top) * maskScaleY,
                    (innerBlurRect.right - left) * maskScaleX,
                    (innerBlurRect.bottom - top) * maskScaleY
            );
            // The mask is rebuilt only when its size, validity or inner rectangle changed; a
            // rebuild draws a white rounded rectangle and blurs it with radius 9 for the soft
            // edge.
            boolean maskChanged = sizeChanged || !isMaskCacheValid[cacheIndex] || !areBoundsEqual(cachedMaskInnerRects[cacheIndex], blurLocalInnerRect);
            if (maskChanged) {
                maskBitmap.eraseColor(Color.TRANSPARENT);
                maskCanvas.drawRoundRect(blurLocalInnerRect, scaledCornerRadius, scaledCornerRadius, textBlurMaskPaint);
                Utilities.stackBlurBitmap(maskBitmap, 9);
                cachedMaskInnerRects[cacheIndex].set(blurLocalInnerRect);
                isMaskCacheValid[cacheIndex] = true;
            }

            // Hardware path: a layer at the panel alpha gets white, then the blurred node drawn in
            // view coordinates, then the scaled-up mask applied with DST_IN.
            if (canUseRenderNodeBlur && particlesBlurRenderNode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int saveCount = canvas.saveLayerAlpha(left, top, right, bottom, blurRegionAlpha);
                canvas.translate(left, top);
                canvas.drawColor(blurBackgroundColor);
                canvas.save();
                canvas.translate(-left, -top);
                canvas.drawRenderNode(particlesBlurRenderNode);
                canvas.restore();
                blurSrcRect.set(0, 0, maskWidth, maskHeight);
                blurDstRect.set(0, 0, regionWidth, regionHeight);
                canvas.drawBitmap(maskBitmap, blurSrcRect, blurDstRect, textBlurMaskBlendPaint);
                canvas.restoreToCount(saveCount);
                // Marks the software cache stale so it is rebuilt if the render-node path stops
                // being available.
                isRegionCacheValid[cacheIndex] = false;
                return;
            }

            boolean regionSizeChanged = cachedRegionBitmaps[cacheIndex] == null
                    || cachedRegionBitmaps[cacheIndex].getWidth() != maskWidth
                    || cachedRegionBitmaps[cacheIndex].getHeight() != maskHeight;
            cachedRegionBitmaps[cacheIndex] = ensureBitmap(cachedRegionBitmaps[cacheIndex], maskWidth, maskHeight, false);
            Bitmap regionBitmap = cachedRegionBitmaps[cacheIndex];
            if (cachedRegionCanvases[cacheIndex] == null || regionSizeChanged) {
                cachedRegionCanvases[cacheIndex] = new Canvas(regionBitmap);
            }
            Canvas regionCanvas = cachedRegionCanvases[cacheIndex];

            // Software path: the region is downscaled into the cache, backed with white via
            // DST_OVER, blurred with radius 12, then masked; this runs on recompute frames or when
            // anything it depends on changed.
            if (shouldRecomputeRegions || regionSizeChanged || !isRegionCacheValid[cacheIndex] || maskChanged) {
                blurSrcRect.set(left, top, right, bottom);
                blurDstRect.set(0, 0, maskWidth, maskHeight);
                regionCanvas.drawBitmap(source, blurSrcRect, blurDstRect, null);
                regionCanvas.drawColor(blurBackgroundColor, PorterDuff.Mode.DST_OVER);
                Utilities.stackBlurBitmap(regionBitmap, 12);
                regionCanvas.drawBitmap(maskBitmap, 0, 0, textBlurMaskBlendPaint);
                isRegionCacheValid[cacheIndex] = true;
            }

            // The cached half-size panel is stretched back over the region at the panel alpha.
            textBlurParticlesPaint.setAlpha(blurRegionAlpha);
            blurSrcRect.set(0, 0, maskWidth, maskHeight);
            blurDstRect.set(left, top, right, bottom);
            canvas.drawBitmap(regionBitmap, blurSrcRect, blurDstRect, textBlurParticlesPaint);
        }

        /**
         * An empty tab shows one of two messages. On lite for users who already own lite, the
         * button switches to premium. Otherwise, when bot payment is available, it offers the bot
         * flow. Tabs with tiers, and empty tabs with neither case, keep the overlay hidden.
         */
        private void updateTierEmptyStates() {
            for (Map.Entry<ForkPremiumTab, TierTabViews> entry : tierTabViews.entrySet()) {
                ForkPremiumTab tab = entry.getKey();
                TierEmptyStateView emptyStateView = entry.getValue().emptyState;

                if (!getTierList(tab).isEmpty()) {
                    emptyStateView.hide();
                    continue;
                }

                if (tab == ForkPremiumTab.LITE && ForkPremiumHelper.isLitePremium()) {
                    emptyStateView.bind(
                            R.raw.fork_force_app_update,
                            resourceManager.getValue().getString(R.string.fork_premium_tab_lite_already_owned),
                            resourceManager.getValue().getString(R.string.fork_premium_tab_lite_already_owned_button),
                            () -> selectTierTab(ForkPremiumTab.PREMIUM, true)
                    );
                } else if (ForkPremiumHelper.isBotPaymentAvailable()) {
                    emptyStateView.bind(
                            R.raw.fork_empty_state,
                            resourceManager.getValue().getString(R.string.fork_premium_tab_no_store_plans),
                            resourceManager.getValue().getString(R.string.fork_premium_subscribe_via_bot),
                            () -> presenter.startSubscriptionBotFlow()
                    );
                } else {
                    emptyStateView.hide();
                }
            }
        }

        /**
         * Overlay with an animation, a description and a button; it starts hidden and is shown
         * only through bind.
         */
        private final class TierEmptyStateView extends LinearLayout {

            private final RLottieImageView lottieView;
            private final TextView descriptionView;
            private final BigActionButton actionButton;
            private int currentLottieRes;

            TierEmptyStateView(Context context) {
                super(context);
                setOrientation(VERTICAL);
                setGravity(Gravity.CENTER);
                setVisibility(GONE);

                lottieView = new RLottieImageView(context);
                lottieView.setScaleType(ImageView.ScaleType.CENTER);
                addView(lottieView, LayoutHelper.createLinear(
                LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT,
                Gravity.CENTER,
                16,
                22,
                16,
                0
            ));

                descriptionView = new TextView(context);
                descriptionView.setGravity(Gravity.CENTER);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                addView(descriptionView, LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.WRAP_CONTENT,
                        Gravity.CENTER,
                        16,
                        16,
                        16,
                        0
                ));

                actionButton = new BigActionButton(context);
                actionButton.setupButtonCustomParams(Theme.key_featuredStickers_addButton, Theme.key_featuredStickers_addButtonPressed);
                int addButtonTopMargin = 22;
                addView(actionButton, LayoutHelper.createLinear(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.WRAP_CONTENT,
                        Gravity.CENTER,
                        16,
                        addButtonTopMargin,
                        16,
                        16
                ));
            }

            /**
             * Loads the animation only when the resource changes and restarts it when stopped, so
             * repeated binds do not restart a running animation.
             */
            void bind(@RawRes int lottieRes, @NonNull String description, @NonNull String buttonText, @NonNull Runnable onClick) {
                if (currentLottieRes != lottieRes) {
                    currentLottieRes = lottieRes;
                    lottieView.setAnimation(lottieRes, 110, 110);
                    if (lottieView.getAnimatedDrawable() != null) {
                        lottieView.getAnimatedDrawable().setAutoRepeat(1);
                    }
                }
                if (lottieView.getAnimatedDrawable() != null && !lottieView.getAnimatedDrawable().isRunning()) {
                    lottieView.playAnimation();
                }

                descriptionView.setText(description);
                descriptionView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
                actionButton.setText(buttonText);
                actionButton.setOnClickListener(v -> onClick.run());
                actionButton.applyColors();
                setVisibility(VISIBLE);
            }

            /**
             * Stops the animation while hidden.
             */
            void hide() {
                if (lottieView.getAnimatedDrawable() != null) {
                    lottieView.stopAnimation();
                }
                setVisibility(GONE);
            }
        }
    }

    @Override
    public View onCreateView(Context context) {
        return new View(context);
    }

    /**
     * Creates one flicker view on first use and returns the same instance for every placeholder
     * row in both tabs.
     */
    private FlickerLoadingView getLoadingViewSafe(Context context) {
        if (loadingView != null) {
            return loadingView;
        }

        loadingView = new FlickerLoadingView(context);
        loadingView.setViewType(FlickerLoadingView.FORK_PREMIUM_TIER_TYPE);
        loadingView.setIsSingleCell(true);
        loadingView.setIgnoreHeightCheck(false);
        loadingView.setColors(Theme.key_windowBackgroundWhite, Theme.key_listSelector, Theme.key_listSelector);
        return loadingView;
    }

    /**
     * Builds the hierarchy in layers, from background to front: underlay or particles, patterns,
     * header, list, then the button container on top. updateRows and applyScreenMode run last
     * because they need the adapter, layout manager and button container.
     */
    @Override
    public View createView(Context context) {
        super.createView(context);

        hasOwnBackground = true;

        // A 100px tall shader that each feature cell rescales through the shared matrix; it starts
        // with the mixed colors, which are premium at this point.
        featureGradientShader = new LinearGradient(0, 0, 0, 100, mixedFeatureGradientColors, featureGradientPositions, Shader.TileMode.CLAMP);
        featureGradientShader.setLocalMatrix(matrix);

        gradientPaint.setShader(featureGradientShader);

        dummyCell = new PremiumFeatureCell(context);

        // Feature lists are refilled on each view creation; the premium list is active until
        // applyScreenMode switches to the opening tab.
        premiumFeatures.clear();
        fillPremiumFeaturesList(premiumFeatures, resourceManager.getValue());
        liteFeatures.clear();
        fillLiteFeaturesList(liteFeatures, resourceManager.getValue());

        currentFeatures.clear();
        currentFeatures.addAll(premiumFeatures);

        Rect rect = new Rect();
        // The sheet shadow is tinted with the dialog background color; its padding, read into
        // rect, lets the shadow extend past the list edges.
        shadowDrawable = resourceManager.getValue().getDrawable(R.drawable.sheet_shadow_round).mutate();
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_dialogBackground), PorterDuff.Mode.MULTIPLY));
        shadowDrawable.getPadding(rect);

        statusBarHeight = (AndroidUtilities.isTablet() ? 0 : AndroidUtilities.statusBarHeight);

        // Root view that forwards touches to the icon, button and tier block, which the list would
        // otherwise receive because it is laid over them, and computes the header layout every
        // frame.
        contentView = new FrameLayout(context) {

            boolean iconInterceptedTouch;
            boolean listInterceptedTouch;
            boolean containerInterceptedTouch;

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {

                float x = backgroundView.getX() + backgroundView.imageFrameLayout.getX();
                float y = backgroundView.getY() + backgroundView.imageFrameLayout.getY();

                RectF rectF = AndroidUtilities.rectTmp;
                rectF.set(x, y, x + backgroundView.glIconTextureView.getMeasuredWidth(), y + backgroundView.glIconTextureView.getMeasuredHeight());

                // Touches on the icon go to the GL view in its own coordinates unless the user is
                // scrolling; a down or move inside keeps the gesture there until up or cancel.
                if ((rectF.contains(event.getX(), event.getY()) || iconInterceptedTouch) && !listView.scrollingByUser) {
                    event.offsetLocation(-x, -y);
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        iconInterceptedTouch = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        iconInterceptedTouch = false;
                    }
                    backgroundView.glIconTextureView.dispatchTouchEvent(event);
                    return true;
                }

                // While the list is not being dragged, the button container and then the not fully
                // collapsed tier block get the touch in their own coordinates. A gesture that
                // began inside stays with them; otherwise the offset is undone and normal dispatch
                // continues.
                if (!listView.scrollingByUser) {
                    if (buttonContainer.getVisibility() == View.VISIBLE) {
                        x = buttonContainer.getX();
                        y = buttonContainer.getY();
                        rectF.set(x, y, x + buttonContainer.getWidth(), y + buttonContainer.getHeight());
                        if (rectF.contains(event.getX(), event.getY()) || containerInterceptedTouch) {
                            event.offsetLocation(-x, -y);

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                containerInterceptedTouch = true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                containerInterceptedTouch = false;
                            }
                            buttonContainer.dispatchTouchEvent(event);

                            if (containerInterceptedTouch) {
                                return true;
                            }
                            event.offsetLocation(x, y);
                        }
                    }

                    if (progressToFull != 1f) {
                        x = backgroundView.getX() + backgroundView.tierBlockContainer.getX();
                        y = backgroundView.getY() + backgroundView.tierBlockContainer.getY();
                        rectF.set(x, y, x + backgroundView.tierBlockContainer.getWidth(), y + backgroundView.tierBlockContainer.getHeight());
                        if (rectF.contains(event.getX(), event.getY()) || listInterceptedTouch) {
                            event.offsetLocation(-x, -y);
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                listInterceptedTouch = true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                listInterceptedTouch = false;
                            }
                            backgroundView.tierBlockContainer.dispatchTouchEvent(event);
                            if (listInterceptedTouch) {
                                return true;
                            }
                            event.offsetLocation(x, y);
                        }
                    }
                }
                return super.dispatchTouchEvent(event);
            }

            private int lastSize;

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Landscape is any width greater than height; in landscape the header is drawn
                // fully collapsed.
                isLandscapeMode = MeasureSpec.getSize(widthMeasureSpec) > MeasureSpec.getSize(heightMeasureSpec);
                statusBarHeight = (AndroidUtilities.isTablet() ? 0 : AndroidUtilities.statusBarHeight);
                // The header is measured with unspecified height to get its natural full height,
                // which the spacer row and patterns then copy.
                backgroundView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                if (particlesView != null) {
                    // Particles cover the header, the tier block and 200dp more.
                    particlesView.getLayoutParams().height = backgroundView.getMeasuredHeight() + totalTiersGradientHeight + AndroidUtilities.dp(200);
                }

                int buttonHeight = 0;
                if (buttonContainer != null && buttonContainer.getVisibility() != View.GONE) {
                    buttonHeight = AndroidUtilities.dp(buttonContainerHeightDp);
                }

                // With the button visible, the list reserves the button height plus the status bar
                // minus 16dp, and its last row is at least as tall as the button.
                layoutManager.setAdditionalHeight(buttonHeight > 0 ? statusBarHeight + buttonHeight - AndroidUtilities.dp(16) : 0);
                layoutManager.setMinimumLastViewHeight(buttonHeight);

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int newSize = getMeasuredHeight() + getMeasuredWidth() << 16;
                if (lastSize != newSize) {
                    updateBackgroundImage();
                }
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                // Tells the icon renderer where the icon sits within the screen, as fractions of
                // the content size, so it samples the matching part of the background texture.
                backgroundView.glIconTextureView.mRenderer.gradientScaleX = (float) backgroundView.glIconTextureView.getMeasuredWidth() / getMeasuredWidth();
                backgroundView.glIconTextureView.mRenderer.gradientScaleY = (float) backgroundView.glIconTextureView.getMeasuredHeight() / getMeasuredHeight();
                backgroundView.glIconTextureView.mRenderer.gradientStartX = (backgroundView.getX() + backgroundView.glIconTextureView.getX()) / getMeasuredWidth();
                backgroundView.glIconTextureView.mRenderer.gradientStartY = (backgroundView.getY() + backgroundView.glIconTextureView.getY()) / getMeasuredHeight();
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Feature cell offsets depend on width, so they are recomputed on every size
                // change.
                measureGradient(w, h);
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // progress moves 0.016 per frame, turning at 3 and at 1, which sways the
                // background sideways.
                if (inc) {
                    progress += 16f / 1000f;
                    if (progress > 3.0f) {
                        inc = false;
                    }
                } else {
                    progress -= 16f / 1000L;
                    if (progress < 1.0f) {
                        inc = true;
                    }
                }

                View firstView;
                if (listView.getLayoutManager() != null) {
                    firstView = listView.getLayoutManager().findViewByPosition(0);
                } else {
                    firstView = null;
                }

                // The first row's bottom is the sheet's top edge; once it scrolls out of view the
                // offset reads 0 and is then clamped to minPadding.
                currentYOffset = firstView == null ? 0 : firstView.getBottom();

                int minPadding = actionBar.getBottom() + AndroidUtilities.dp(16);

                // With firstViewHeight 800, minPadding 200 and offset 500, totalProgress is 1 -
                // 300/600 = 0.5.
                totalProgress = 1f - (currentYOffset - minPadding) / (float) (firstViewHeight - minPadding);
                totalProgress = Utilities.clamp(totalProgress, 1f, 0f);

                if (currentYOffset < minPadding) {
                    currentYOffset = minPadding;
                }

                float stylePrevValue = progressToFull;
                progressToFull = 0f;

                // progressToFull grows from 0 at minPadding + 30dp to 1 at minPadding.
                if (currentYOffset < minPadding + AndroidUtilities.dp(30)) {
                    progressToFull = ((minPadding + AndroidUtilities.dp(30)) - currentYOffset) / (float) AndroidUtilities.dp(30);
                }

                if (isLandscapeMode) {
                    progressToFull = 1f;
                    totalProgress = 1f;
                }

                // Reads the pager's animated position every frame so colors follow a swipe between
                // tabs.
                setModeTransitionProgress(resolveTierTabTransitionProgress(), false);

                if (stylePrevValue != progressToFull) {
                    listView.invalidate();
                }

                // Slides the header with the sheet edge, but never above the point where the title
                // is centred in the action bar.
                float titleTranslationY = currentYOffset - (actionBar.getMeasuredHeight() + backgroundView.getMeasuredHeight() - statusBarHeight) + AndroidUtilities.dp(backgroundView.tierBlockContainer.getVisibility() == View.VISIBLE ? 32 : 24);
                float maxTitleTranslationY = Math.max((actionBar.getMeasuredHeight() - statusBarHeight - backgroundView.titleView.getMeasuredHeight()) / 2f + statusBarHeight - backgroundView.getTop() - backgroundView.titleView.getTop(), titleTranslationY);
                // The icon moves a quarter of the header's travel in the opposite direction, plus
                // 16dp.
                float iconTranslation = -maxTitleTranslationY / 4f + AndroidUtilities.dp(16);

                backgroundView.setTranslationY(maxTitleTranslationY);
                backgroundView.glIconTextureView.setTranslationY(iconTranslation + AndroidUtilities.dp(16));
                float iconScale;
                // The icon scales from 1 down to 0.6 as the header collapses.
                iconScale = 0.6f + 0.4f * (1f - totalProgress);

                // Icon, subtitle and tier block fade only during the second half of the collapse;
                // at totalProgress 0.75 their alpha is 0.5.
                float iconAlpha = 1f - (totalProgress > .5f ? (totalProgress - .5f) / .5f : 0f);

                backgroundView.glIconTextureView.setScaleX(iconScale);
                backgroundView.glIconTextureView.setScaleY(iconScale);
                backgroundView.glIconTextureView.setAlpha(iconAlpha);
                backgroundView.subtitleView.setAlpha(iconAlpha);
                backgroundView.tierBlockContainer.setAlpha(iconAlpha);

                if (particlesView != null) {
                    // Particles fade with collapse and with the move to lite, and stay centred on
                    // the logo frame.
                    particlesView.setAlpha((1f - totalProgress) * (1f - modeTransitionProgress));
                    float offsetToCenter = (particlesView.getMeasuredHeight() - backgroundView.glIconTextureView.getMeasuredWidth()) / 2f;
                    particlesView.setTranslationY(-offsetToCenter + backgroundView.getY() + backgroundView.imageFrameLayout.getY());
                }
                backgroundView.updateLogoTransition(iconTranslation, iconScale, iconAlpha, modeTransitionProgress);

                float titleTranslationDistance = AndroidUtilities.dp(72) - backgroundView.titleView.getLeft();
                // The title starts moving after 30% collapse and ends 72dp from the left edge; at
                // totalProgress 0.65, t is 0.5.
                float t = totalProgress > .3f ? (totalProgress - .3f) / .7f : 0f;

                backgroundView.titleView.setTranslationX(titleTranslationDistance * (1f - CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(1f - t)));

                backgroundView.glIconTextureView.mRenderer.gradientStartX = (backgroundView.getX() + backgroundView.imageFrameLayout.getX() + getMeasuredWidth() * 0.1f * progress) / (getMeasuredWidth());
                backgroundView.glIconTextureView.mRenderer.gradientStartY = (backgroundView.getY() + backgroundView.imageFrameLayout.getY()) / (getMeasuredHeight());

                // Invalidating on every draw keeps this method running each frame, which drives
                // the oscillator, particles and transition tracking.
                invalidate();
                int y = currentYOffset + AndroidUtilities.dp(20);
                float xOffset = -getMeasuredWidth() * 0.1f * progress;
                // The background gradient stops 20dp below the sheet edge; the list sheet covers
                // everything below.
                drawBackgroundGradient(canvas, getMeasuredWidth(), getMeasuredHeight(), y, xOffset);
                super.dispatchDraw(canvas);
            }

            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // The list is clipped below the action bar so rows scrolling up never draw over
                // it.
                if (child == listView) {
                    canvas.save();
                    canvas.clipRect(0, actionBar.getBottom(), getMeasuredWidth(), getMeasuredHeight());
                    super.drawChild(canvas, child, drawingTime);
                    canvas.restore();
                    return true;
                } else {
                    return super.drawChild(canvas, child, drawingTime);
                }
            }
        };
        contentView.setFitsSystemWindows(true);
        // Insets are consumed here; the status bar height is applied through statusBarHeight
        // instead.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
            return WindowInsetsCompat.CONSUMED;
        });

        listView = new RecyclerListView(context) {
            @Override
            public void onDraw(Canvas canvas) {
                // Draws the sheet shadow from the first row's bottom to the list end, widening by
                // up to 16dp per side as the header reaches full collapse.
                shadowDrawable.setBounds((int) (-rect.left - AndroidUtilities.dp(16) * progressToFull), currentYOffset - rect.top - AndroidUtilities.dp(16), (int) (getMeasuredWidth() + rect.right + AndroidUtilities.dp(16) * progressToFull), getMeasuredHeight());
                shadowDrawable.draw(canvas);
                super.onDraw(canvas);
            }
        };
        // The initial bottom reserve assumes the button is visible; contentView.onMeasure and
        // updateRows replace it.
        listView.setLayoutManager(layoutManager = new FillLastLinearLayoutManager(context, AndroidUtilities.dp(buttonContainerHeightDp) + statusBarHeight - AndroidUtilities.dp(16), listView));
        listView.setAdapter(listViewAdapter = new Adapter());
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops more than half collapsed, the list finishes the
                    // collapse by scrolling the remaining currentYOffset - minPadding.
                    if (totalProgress > 0.5f) {
                        int minPadding = actionBar.getBottom() + AndroidUtilities.dp(16);
                        listView.smoothScrollBy(0, currentYOffset - minPadding);
                    }
                }
                checkButtonDivider();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                contentView.invalidate();
                checkButtonDivider();
            }
        });

        // The header intercepts every touch so its children never get touches straight from the
        // framework; contentView's dispatch forwards touches to the icon and tier block.
        backgroundView = new BackgroundView(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };

        // A theme gets a 600dp gradient underlay and a pattern image behind the header; without a
        // theme, speed-line particles are drawn there.
        if (themeType != null) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColors(themeType.getBackgroundColors(resourceManager.getValue()));
            if (themeType.isRadialBackgroundGradient()) {
                gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                gradientDrawable.setGradientCenter(0.5f, 0.20f);
                gradientDrawable.setGradientRadius(600f);
            } else {
                gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            }

            gradientUnderlay = new FrameLayout(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
                }
            };
            gradientUnderlay.setBackground(gradientDrawable);
            contentView.addView(gradientUnderlay, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    600
            ));

            premiumPatternImage = new AppCompatImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Patterns cover the header minus the tier block, so they stop above the tier
                    // list.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(backgroundView.getMeasuredHeight() - backgroundView.tierBlockContainer.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            };
            premiumPatternImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            premiumPatternImage.setImageResource(themeType.getBackgroundPatternResId());
            contentView.addView(premiumPatternImage, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    300
            ));
        } else {
            particlesView = createSpeedParticlesView(context);
            contentView.addView(particlesView, LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT
            ));
        }
        // The lite pattern is always created but stays hidden until the transition moves toward
        // lite.
        litePatternImage = new AppCompatImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(backgroundView.getMeasuredHeight() - backgroundView.tierBlockContainer.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        };
        litePatternImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        litePatternImage.setImageResource(R.drawable.fork_bg_premium_pattern_lite);
        litePatternImage.setVisibility(View.GONE);
        contentView.addView(litePatternImage, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                300
        ));
        contentView.addView(backgroundView, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT
        ));

        // The lite upgrade row switches to the premium tab with animation; a feature row opens its
        // detail sheet, in lite mode when the lite tab is active.
        listView.setOnItemClickListener((view, position) -> {
            if (position == liteUpgradeRow) {
                backgroundView.selectTierTab(ForkPremiumTab.PREMIUM, true);
                return;
            }
            if (view instanceof PremiumFeatureCell) {
                PremiumFeatureCell cell = (PremiumFeatureCell) view;
                PremiumFeatureBottomSheet fragment = new PremiumFeatureBottomSheet(
                    this,
                    cell.data.type,
                    currentScreenTab == ForkPremiumTab.LITE,
                    null
                );
                fragment.setForkUpsellEnabled(false);
                showDialog(fragment);
            }
        });

        // Added after the header, so the list draws over it and is the default touch target.
        contentView.addView(listView);

        premiumButtonView = new PremiumButtonView(context, false, getResourceProvider());
        premiumButtonView.setCustomGradient(premiumButtonGradient);

        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(Theme.getColor(Theme.key_divider));
        buttonContainer.addView(buttonDivider, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 1));
        // The divider is one pixel tall, not one dp.
        buttonDivider.getLayoutParams().height = 1;
        AndroidUtilities.updateViewVisibilityAnimated(buttonDivider, true, 1f, false);

        buttonContainer.addView(premiumButtonView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 16, 12, 16, 0));

        // The problems link is what makes the container 110dp tall instead of 72dp.
        if (shouldShowProblemsText) {
            addProblemsTextView(context);
        }

        buttonContainer.setBackgroundColor(getThemedColor(Theme.key_dialogBackground));
        contentView.addView(buttonContainer, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                buttonContainerHeightDp,
                Gravity.BOTTOM
        ));

        fragmentView = contentView;
        actionBar.setBackground(null);
        actionBar.setCastShadows(false);
        // The demo flow shows a close icon with a countdown drawable tinted like the header text;
        // until its cross is available, close and back are ignored.
        if (isDemoFlow) {
            actionBar.setBackButtonImage(R.drawable.ic_layer_close);
            demoCloseCountdownDrawable = new VideoAds.CloseDrawable(actionBar.getBackButton(), 5, 5, 0);
            demoCloseCountdownDrawable.setColor(getPremiumHeaderTextColor());
            actionBar.setBackButtonDrawable(demoCloseCountdownDrawable);
            actionBar.getBackButton().clearColorFilter();
        } else {
            actionBar.setBackButtonImage(isOffer ? R.drawable.ic_layer_close : R.drawable.ic_ab_back);
        }
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Item -1 closes: offers ask for confirmation, the demo asks the presenter to skip
                // once the countdown allows it, and other flows simply finish.
                if (id == -1) {
                    if (isOffer) {
                        presenter.onCloseOfferClick();
                    } else if (isDemoFlow) {
                        if (demoCloseCountdownDrawable == null || demoCloseCountdownDrawable.isCrossAvailable()) {
                            presenter.onDemoSkipClick();
                        }
                    } else {
                        finishFragment();
                    }
                }
            }
        });
        // The action bar forwards touches, so the icon and list underneath still receive them.
        actionBar.setForceSkipTouches(true);

        // Rows are built before the mode is applied; applyScreenMode for a different tab rebuilds
        // them.
        updateRows();
        applyScreenMode(initialTab);

        // Full premium users lose the tier block right away, without waiting for plans.
        if (ForkPremiumHelper.isPremium()) {
            backgroundView.updateViews();
        }
        backgroundView.glIconTextureView.startEnterAnimation(-180, 200);

        // Promo data is requested 400 ms after creation.
        AndroidUtilities.runOnUIThread(() -> {
            getMediaDataController().loadPremiumPromo(false);
        }, 400);
        MediaDataController.getInstance(currentAccount).preloadPremiumPreviewStickers();
        // Offers and the birthday theme open with fireworks.
        if (isOffer || themeType == ForkPremiumThemeType.BIRTHDAY) {
            showFireworksEffect();
        }
        return fragmentView;
    }

    /**
     * Dark status bar icons are used only with the valentine theme.
     */
    @Override
    public boolean isLightStatusBar() {
        return themeType == ForkPremiumThemeType.VALENTINE;
    }

    /**
     * Starts downloading promo videos when promo data is already available.
     */
    @Override
    public boolean onFragmentCreate() {
        if (getMediaDataController().getPremiumPromo() != null) {
            for (TLRPC.Document video : getMediaDataController().getPremiumPromo().videos) {
                FileLoader.getInstance(currentAccount).loadFile(video, getMediaDataController().getPremiumPromo(), 3, 0);
            }
        }
        return super.onFragmentCreate();
    }

    /**
     * Offers always consume back and open the close confirmation only when back was actually
     * invoked; the demo consumes back until its countdown ends.
     */
    @Override
    public boolean onBackPressed(boolean invoked) {
        if (isOffer) {
            if (invoked) {
                presenter.onCloseOfferClick();
            }
            return false;
        }

        if (isDemoFlow && demoCloseCountdownDrawable != null && !demoCloseCountdownDrawable.isCrossAvailable()) {
            return false;
        }
        return super.onBackPressed(invoked);
    }

    /**
     * Theme changes in any of these keys call updateColors, which refreshes header colors and the
     * icon's background texture.
     */
    @Override
    public ArrayList<ThemeDescription> getThemeDescriptions() {
        return SimpleThemeDescription.createThemeDescriptions(
                this::updateColors,
                Theme.key_premiumGradient1,
                Theme.key_premiumGradient2,
                Theme.key_premiumGradient3,
                Theme.key_premiumGradient4,

                Theme.key_premiumGradientBackground1,
                Theme.key_premiumGradientBackground2,
                Theme.key_premiumGradientBackground3,
                Theme.key_premiumGradientBackground4,
                Theme.key_premiumGradientBackgroundOverlay,

                Theme.key_premiumStarGradient1,
                Theme.key_premiumStarGradient2,

                Theme.key_premiumStartSmallStarsColor,
                Theme.key_premiumStartSmallStarsColor2
        );
    }

    /**
     * Feature list adapter: view type 0 is the header spacer, 1 a feature, 2 a section shadow, 5
     * the status text, 6 bottom padding, and 7 the lite upgrade row.
     */
    private class Adapter extends RecyclerListView.SelectionAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            Context context = parent.getContext();
            switch (viewType) {
                case 0:
                default:
                    // The spacer matches the header's full height in portrait, or the action bar
                    // height minus 16dp in landscape, and records it as firstViewHeight for the
                    // collapse math.
                    view = new View(context) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            if (isLandscapeMode) {
                                firstViewHeight = statusBarHeight + actionBar.getMeasuredHeight() - AndroidUtilities.dp(16);
                            } else {
                                firstViewHeight = backgroundView.getMeasuredHeight();
                            }
                            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(firstViewHeight, MeasureSpec.EXACTLY));
                        }
                    };
                    break;
                case 1:
                    // Each feature icon shows its own slice of one gradient spanning all features:
                    // the 100px shader is stretched to totalGradientHeight and shifted up by the
                    // row's offset, 240px for a row starting at 240.
                    view = new PremiumFeatureCell(context) {
                        @Override
                        protected void dispatchDraw(Canvas canvas) {
                            RectF rect = AndroidUtilities.rectTmp;
                            rect.set(
                                    imageView.getLeft(),
                                    imageView.getTop(),
                                    imageView.getRight(),
                                    imageView.getBottom()
                            );
                            matrix.reset();
                            matrix.postScale(1f, totalGradientHeight / 100f, 0, 0);
                            matrix.postTranslate(0,  -data.yOffset);
                            if (featureGradientShader != null) {
                                featureGradientShader.setLocalMatrix(matrix);
                            }
                            canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), gradientPaint);
                            super.dispatchDraw(canvas);
                        }
                    };
                    break;
                case 2:
                    int colorKey;
                    view = new ShadowSectionCell(context, 12, Theme.getColor(colorKey = Theme.key_windowBackgroundGray));
                    Drawable shadowDrawable = Theme.getThemedDrawable(context, R.drawable.greydivider_bottom, Theme.getColor(Theme.key_windowBackgroundGrayShadow));
                    Drawable background = new ColorDrawable(Theme.getColor(colorKey));
                    CombinedDrawable combinedDrawable = new CombinedDrawable(background, shadowDrawable, 0, 0);
                    combinedDrawable.setFullsize(true);
                    view.setBackground(combinedDrawable);
                    break;
                case 5:
                    view = new TextInfoPrivacyCell(context);
                    break;
                case 6:
                    view = new View(context);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
                    break;
                case 7: {
                    // The upgrade row's icon background is shifted a full gradient height up, so
                    // the clamped shader shows its last color throughout.
                    PremiumFeatureCell cell = new PremiumFeatureCell(context) {
                        @Override
                        protected void dispatchDraw(Canvas canvas) {
                            if (featureGradientShader != null) {
                                RectF rect = AndroidUtilities.rectTmp;
                                rect.set(
                                        imageView.getLeft(),
                                        imageView.getTop(),
                                        imageView.getRight(),
                                        imageView.getBottom()
                                );
                                int gradientHeight = Math.max(totalGradientHeight, 1);
                                matrix.reset();
                                matrix.postScale(1f, gradientHeight / 100f, 0, 0);
                                matrix.postTranslate(0, -gradientHeight);
                                featureGradientShader.setLocalMatrix(matrix);
                                canvas.drawRoundRect(rect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), gradientPaint);
                            }
                            super.dispatchDraw(canvas);
                        }
                    };
                    cell.imageView.setColorFilter(0xFFFFFFFF);
                    view = cell;
                    break;
                }
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        /**
         * Only feature and upgrade rows respond to clicks.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int type = holder.getItemViewType();
            return type == 1 || type == 7;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 1: {
                    PremiumFeatureCell cell = (PremiumFeatureCell) holder.itemView;
                    // Feature rows map to currentFeatures by subtracting featuresStartRow; every
                    // feature but the last gets a divider.
                    cell.setData(currentFeatures.get(position - featuresStartRow), position != featuresEndRow - 1);
                    break;
                }
                case 7: {
                    PremiumFeatureCell cell = (PremiumFeatureCell) holder.itemView;
                    cell.setData(getLiteUpgradeFeatureData(), false);
                    break;
                }
                case 5:
                    TextInfoPrivacyCell cell = (TextInfoPrivacyCell) holder.itemView;
                    Drawable shadowDrawable = Theme.getThemedDrawable(cell.getContext(), R.drawable.greydivider, Theme.getColor(Theme.key_windowBackgroundGrayShadow));
                    Drawable background = new ColorDrawable(Theme.getColor(Theme.key_windowBackgroundGray));
                    CombinedDrawable combinedDrawable = new CombinedDrawable(background, shadowDrawable, 0, 0);
                    combinedDrawable.setFullsize(true);
                    cell.setBackground(combinedDrawable);
                    // The status row shows the text stored by the last applyScreenMode.
                    cell.setText(statusSpannableText);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        /**
         * Positions match no row only transiently; those fall back to the spacer type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == paddingRow) {
                return 0;
            } else if (position >= featuresStartRow && position < featuresEndRow) {
                return 1;
            } else if (position == liteUpgradeRow) {
                return 7;
            } else if (position == sectionRow) {
                return 2;
            } else if (position == statusRow || position == privacyRow) {
                return 5;
            } else if (position == lastPaddingRow) {
                return 6;
            } else {
                return 0;
            }
        }
    }

    /**
     * Built once and cached: the upgrade description with the link text on a new line, colored
     * like the add button; type -1 marks it as no real feature.
     */
    private PremiumPreviewFragment.PremiumFeatureData getLiteUpgradeFeatureData() {
        if (liteUpgradeFeatureData == null) {
            String title = LocaleController.getInternalString(R.string.fork_premium_lite_upgrade_title);
            String description = LocaleController.getInternalString(R.string.fork_premium_lite_upgrade_description);
            String link = LocaleController.getInternalString(R.string.fork_premium_lite_upgrade_link);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(description)
                    .append('\n')
                    .append(link);
            int linkStart = spannableStringBuilder.length() - link.length();
            spannableStringBuilder.setSpan(
                    new ForegroundColorSpan(Theme.getColor(Theme.key_featuredStickers_addButton)),
                    linkStart,
                    spannableStringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            liteUpgradeFeatureData = new PremiumPreviewFragment.PremiumFeatureData(
                    -1,
                    R.drawable.fork_ic_premium_feature,
                    title,
                    spannableStringBuilder
            );
        }
        return liteUpgradeFeatureData;
    }

    /**
     * The payment-problems link under the button starts the bot subscription flow.
     */
    private void addProblemsTextView(Context context) {
        TextView problemsTextView = new TextView(context);
        problemsTextView.setText(LocaleController.getInternalString(R.string.fork_premium_payment_problems));
        problemsTextView.setGravity(Gravity.CENTER);
        problemsTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        problemsTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText4));

        ViewExtKt.setFormatClickListener(problemsTextView, false, () -> presenter.startSubscriptionBotFlow());

        buttonContainer.addView(problemsTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 16, 12, 16, 16));
    }

    /**
     * Renders the full-height background gradient without the sideways sway, scaled down into the
     * 100x100 texture, and hands it to the icon; it does nothing until the content view has a
     * size.
     */
    private void updateBackgroundImage() {
        if (contentView.getMeasuredWidth() == 0 || contentView.getMeasuredHeight() == 0) {
            return;
        }
        gradientCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        gradientCanvas.save();
        gradientCanvas.scale(100f / contentView.getMeasuredWidth(), 100f / contentView.getMeasuredHeight());
        drawBackgroundGradient(gradientCanvas, contentView.getMeasuredWidth(), contentView.getMeasuredHeight(), contentView.getMeasuredHeight(), 0f);
        gradientCanvas.restore();
        backgroundView.glIconTextureView.setBackgroundBitmap(gradientTextureBitmap);
    }

    /**
     * The divider above the button shows only while more list content is below.
     */
    private void checkButtonDivider() {
        AndroidUtilities.updateViewVisibilityAnimated(buttonDivider, listView.canScrollVertically(1), 1f, true);
    }

    /**
     * Stacks feature heights with a reused dummy cell; heights of 80, 80 and 100 give offsets 0,
     * 80 and 160 and a total of 260.
     */
    private void measureGradient(int w, int h) {
        int actualWidth = w;
        int height = 0;
        for (int i = 0; i < currentFeatures.size(); ++i) {
            dummyCell.setData(currentFeatures.get(i), false);
            dummyCell.measure(View.MeasureSpec.makeMeasureSpec(actualWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            // Each feature's yOffset is where its icon slice starts in the shared feature
            // gradient.
            currentFeatures.get(i).yOffset = height;
            height += dummyCell.getMeasuredHeight();
        }
        totalGradientHeight = height;
    }

    private Drawable shadowDrawable;

    /**
     * Rebuilds positions for the active tab: five premium features give spacer 0, features 1..5,
     * status 6, padding 7 and 8 rows; one lite feature gives spacer 0, feature 1, upgrade 2,
     * status 3, padding 4.
     */
    private void updateRows() {
        sectionRow = -1;
        statusRow = -1;
        privacyRow = -1;
        liteUpgradeRow = -1;
        rowCount = 0;

        paddingRow = rowCount++;

        featuresStartRow = rowCount;
        rowCount += currentFeatures.size();
        featuresEndRow = rowCount;
        if (currentScreenTab == ForkPremiumTab.LITE) {
            liteUpgradeRow = rowCount++;
        }

        statusRow = rowCount++;
        lastPaddingRow = rowCount++;

        // Shows or hides the button for the active tab before its height is read below.
        AndroidUtilities.updateViewVisibilityAnimated(buttonContainer, isSubscribeButtonAreaUsed(), 1f, false);
        int buttonHeight = buttonContainer.getVisibility() == View.VISIBLE
                ? AndroidUtilities.dp(64)
                : 0;

        layoutManager.setAdditionalHeight(buttonHeight > 0 ? statusBarHeight + buttonHeight - AndroidUtilities.dp(16) : 0);
        layoutManager.setMinimumLastViewHeight(buttonHeight);
    }

    /**
     * Does nothing before the views exist; otherwise refreshes text colors, the icon's own colors
     * and its background texture.
     */
    private void updateColors() {
        if (backgroundView == null || actionBar == null) {
            return;
        }
        updateHeaderColorsByProgress();
        if (backgroundView.glIconTextureView.mRenderer != null) {
            backgroundView.glIconTextureView.mRenderer.updateColors();
        }

        updateBackgroundImage();
    }

    /**
     * A theme supplies its own header text color; otherwise the theme key for the gradient overlay
     * is used.
     */
    private int getPremiumHeaderTextColor() {
        if (themeType != null) {
            return resourceManager.getValue().getColor(themeType.getTextColorResId());
        }
        return Theme.getColor(Theme.key_premiumGradientBackgroundOverlay);
    }

    private int getLiteHeaderTextColor() {
        return Theme.getColor(Theme.key_premiumGradientBackgroundOverlay);
    }

    /**
     * Blends text and action bar colors by the transition; action bar button backgrounds use the
     * same colors at alpha 60 out of 255.
     */
    private void updateHeaderColorsByProgress() {
        if (backgroundView == null || actionBar == null) {
            return;
        }
        int premiumColor = getPremiumHeaderTextColor();
        int liteColor = getLiteHeaderTextColor();
        int interpolatedColor = ColorUtils.blendARGB(premiumColor, liteColor, modeTransitionProgress);
        int premiumButtonColor = ColorUtils.setAlphaComponent(premiumColor, 60);
        int liteButtonColor = ColorUtils.setAlphaComponent(liteColor, 60);
        int interpolatedButtonColor = ColorUtils.blendARGB(premiumButtonColor, liteButtonColor, modeTransitionProgress);
        actionBar.setItemsColor(interpolatedColor, false);
        actionBar.setItemsBackgroundColor(interpolatedButtonColor, false);
        if (demoCloseCountdownDrawable != null) {
            demoCloseCountdownDrawable.setColor(interpolatedColor);
        }
        backgroundView.titleView.setTextColor(interpolatedColor);
        backgroundView.subtitleView.setTextColor(interpolatedColor);
    }

    /**
     * Shared by every feature cell: each cell resets the matrix and points the shader at its own
     * slice just before drawing.
     */
    private final Matrix matrix = new Matrix();
    private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient featureGradientShader;

    /**
     * Fills only from the top down to bottomY, so the caller decides how far the gradient reaches.
     */
    private void drawBackgroundGradient(Canvas canvas, int width, int height, int bottomY, float translationX) {
        updateBackgroundGradientShader(width, height, translationX);
        canvas.drawRect(0, 0, width, bottomY, backgroundGradientPaint);
    }

    /**
     * The shader is defined in a 100-unit space along a diagonal from (0,100) to (150,0); the
     * matrix stretches it to the width and twice the height, lifts it by that doubled height and
     * adds the sideways sway.
     */
    private void updateBackgroundGradientShader(int width, int height, float translationX) {
        boolean shaderDirty = blendGradientColors(
            premiumBackgroundGradientColors,
            liteBackgroundGradientColors,
            mixedBackgroundGradientColors,
            modeTransitionProgress
        );

        // Recreated only when the blended colors changed or no shader exists yet.
        if (backgroundGradientShader == null || shaderDirty) {
            backgroundGradientShader = new LinearGradient(
                0,
                100,
                150,
                0,
                mixedBackgroundGradientColors,
                backgroundGradientPositions,
                Shader.TileMode.CLAMP
            );
            backgroundGradientPaint.setShader(backgroundGradientShader);
        }

        int gradientHeight = height * 2;

        float scaleX = width / 100f;
        float scaleY = gradientHeight / 100f;
        backgroundGradientMatrix.reset();
        backgroundGradientMatrix.postScale(scaleX, scaleY, 75f, 50f);
        backgroundGradientMatrix.postTranslate(translationX, -gradientHeight);
        backgroundGradientShader.setLocalMatrix(backgroundGradientMatrix);
    }

    /**
     * Stores the tab's features and status text at once; the header text, transition, rows,
     * gradient heights and colors are updated only after createView has built the views.
     */
    private void applyScreenMode(@NonNull ForkPremiumTab tab) {
        ForkPremiumScreenMode screenMode = getScreenMode(tab);
        currentScreenTab = screenMode.getTab();
        currentFeatures.clear();
        currentFeatures.addAll(screenMode.getFeatures());
        statusSpannableText = screenMode.getStatusText();
        if (backgroundView != null && listViewAdapter != null && buttonContainer != null && layoutManager != null) {
            backgroundView.updateText(resourceManager.getValue().getString(screenMode.getTitleResId()), screenMode.getSubtitleText());
            setModeTransitionProgress(screenMode.getTransitionProgress(), true);
            updateRows();
            // Feature offsets are measured only when the content view has a real size; otherwise
            // onSizeChanged does it later.
            if (contentView != null && contentView.getMeasuredWidth() > 0 && contentView.getMeasuredHeight() > 0) {
                measureGradient(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
            }
            listViewAdapter.notifyDataSetChanged();
            if (listView != null) {
                listView.invalidate();
            }
            updateColors();
        }
    }

    /**
     * Converts pager position to transition: position 0 (lite) gives 1, position 1 (premium) gives
     * 0, and mid-swipe 0.3 gives 0.7. A NaN position falls back to the current tab.
     */
    private float resolveTierTabTransitionProgress() {
        if (!visibleTabs.contains(ForkPremiumTab.LITE)) {
            return 0f;
        }
        if (backgroundView == null) {
            return modeTransitionProgress;
        }

        float tabPosition = backgroundView.tierTabbedPager.getPager().getPositionAnimated();
        if (!Float.isNaN(tabPosition)) {
            return Utilities.clamp(1f - tabPosition, 1f, 0f);
        }
        return backgroundView.getCurrentTierTab() == ForkPremiumTab.LITE
                ? 1f
                : 0f;
    }

    /**
     * Changes under 0.001 are ignored, so the per-frame call from contentView costs nothing while
     * no swipe is in progress; otherwise every styled part is recalculated.
     */
    private void setModeTransitionProgress(float progress, boolean invalidate) {
        float newProgress = Utilities.clamp(progress, 1f, 0f);
        if (Math.abs(modeTransitionProgress - newProgress) < 0.001f) {
            return;
        }

        modeTransitionProgress = newProgress;
        updateHeaderColorsByProgress();
        updateFeatureGradientByProgress();
        updateButtonGradientByProgress();
        updateTierTabAccentByProgress();
        applyBackgroundLayerProgress();
        updateBackgroundImage();

        if (invalidate && contentView != null) {
            contentView.invalidate();
        }
    }

    /**
     * The tab accent moves from the premium accent to the lite accent with the transition.
     */
    private void updateTierTabAccentByProgress() {
        applyTierTabAccentColor(ColorUtils.blendARGB(
                premiumTabAccentColor,
                liteTabAccentColor,
                modeTransitionProgress
        ));
    }

    /**
     * Stores the color first, so tierTabResourcesProvider returns it even while the tab views do
     * not exist yet, then repaints the indicator and tab titles.
     */
    private void applyTierTabAccentColor(int color) {
        currentTierTabAccentColor = color;
        if (backgroundView == null || backgroundView.tierTabbedPager == null) {
            return;
        }

        ViewPagerFixed.TabsView tabsView = backgroundView.tierTabbedPager.getTabsView();
        if (tabsView == null) {
            return;
        }

        Drawable selectorDrawable = tabsView.getSelectorDrawable();
        if (selectorDrawable instanceof GradientDrawable) {
            ((GradientDrawable) selectorDrawable).setColor(color);
        }
        RecyclerListView tabsRecyclerView = tabsView.getTabsContainer();
        if (tabsRecyclerView != null) {
            tabsRecyclerView.invalidateViews();
            tabsRecyclerView.invalidate();
        }
        tabsView.invalidate();
    }

    /**
     * Builds a new feature shader only when the blended colors changed, keeping the shared matrix,
     * then redraws the visible rows.
     */
    private void updateFeatureGradientByProgress() {
        boolean shaderDirty = blendGradientColors(
            premiumFeatureGradientColors,
            liteFeatureGradientColors,
            mixedFeatureGradientColors,
            modeTransitionProgress
        );
        if (!shaderDirty && featureGradientShader != null) {
            return;
        }

        featureGradientShader = new LinearGradient(
            0,
            0,
            0,
            100,
            mixedFeatureGradientColors,
            featureGradientPositions,
            Shader.TileMode.CLAMP
        );
        featureGradientShader.setLocalMatrix(matrix);
        gradientPaint.setShader(featureGradientShader);
        if (listView != null) {
            listView.invalidateViews();
            listView.invalidate();
        }
    }

    /**
     * The button gets a new gradient only when its blended colors actually changed.
     */
    private void updateButtonGradientByProgress() {
        if (premiumButtonView == null) {
            return;
        }

        boolean shaderDirty = blendGradientColors(
            premiumButtonGradientColors,
            liteButtonGradientColors,
            mixedButtonGradientColors,
            modeTransitionProgress
        );
        if (!shaderDirty) {
            return;
        }

        premiumButtonView.setCustomGradient(GradientHelper.createCustomPremiumGradient(mixedButtonGradientColors));
        premiumButtonView.invalidate();
    }

    /**
     * Cross-fades the background layers: the premium underlay, pattern and particles fade out as
     * lite fades in, and any layer below 0.001 alpha is set to GONE.
     */
    private void applyBackgroundLayerProgress() {
        float premiumProgress = 1f - modeTransitionProgress;
        if (gradientUnderlay != null) {
            gradientUnderlay.setVisibility(premiumProgress > 0.001f ? View.VISIBLE : View.GONE);
            gradientUnderlay.setAlpha(premiumProgress);
        }
        if (premiumPatternImage != null) {
            premiumPatternImage.setVisibility(premiumProgress > 0.001f ? View.VISIBLE : View.GONE);
            premiumPatternImage.setAlpha(premiumProgress);
        }
        if (litePatternImage != null) {
            litePatternImage.setVisibility(modeTransitionProgress > 0.001f ? View.VISIBLE : View.GONE);
            litePatternImage.setAlpha(modeTransitionProgress);
        }
        if (particlesView != null) {
            particlesView.setVisibility(premiumProgress > 0.001f ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays haptic feedback and the activity's fireworks overlay; a failing haptic call is ignored
     * so the fireworks still start.
     */
    private void showFireworksEffect() {
        Activity parentActivity = getParentActivity();
        if (parentActivity instanceof LaunchActivity) {
            LaunchActivity launchActivity = (LaunchActivity) parentActivity;
            try {
                getFragmentView().performHapticFeedback(3, 2);
            } catch (Exception ignored) {
            }
            launchActivity.getFireworksOverlay().start();
        }
    }

    /**
     * Speed-line particles behind the header for the default theme, redrawn every frame by an
     * endless animator that runs only while the view is attached.
     */
    private FrameLayout createSpeedParticlesView(Context context) {
        return new FrameLayout(context) {

            final SpeedLineParticles.Drawable drawable = new SpeedLineParticles.Drawable(200);
            {
                drawable.init();
                drawable.speedScale = 50f;
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                drawable.rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
                drawable.screenRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
                // Particles spawn in an area inset 100dp from each edge and shifted down by 10% of
                // the height, and are reset on each layout.
                drawable.rect.inset(AndroidUtilities.dp(100), AndroidUtilities.dp(100));
                drawable.rect.offset(0, getMeasuredHeight() * 0.1f);
                drawable.resetPositions();
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                drawable.onDraw(canvas);
                super.dispatchDraw(canvas);
            }

            private ValueAnimator valueAnimator;
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                valueAnimator = ValueAnimator.ofFloat(0f);
                valueAnimator.addUpdateListener(animation -> {
                    invalidate();
                });
                valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                valueAnimator.start();
            }

            @Override
            protected void onDetachedFromWindow() {
                if (valueAnimator != null) {
                    valueAnimator.cancel();
                    valueAnimator = null;
                }
                super.onDetachedFromWindow();
            }
        };
    }
}
