// Stand-in for the messenger core's Theme: a plain day palette, one colour per key, and the drawable/paint helpers the project calls (see README).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.HashMap;

/**
 * Serves each colour key from a fixed light palette chosen by the key's name instead of a loaded
 * theme, and builds ripples, rounded rectangles and circles from plain Android drawables. Dark
 * mode, wallpapers and holiday events are switched off: isCurrentThemeDark is always false, the
 * wallpaper getter returns null and getEventType returns -1. Paints and drawables asked for by
 * string key are made on first request and cached per key.
 */
public class Theme {

    public static final int key_actionBarActionModeDefaultSelector = 0;
    public static final int key_actionBarDefault = 1;
    public static final int key_actionBarDefaultIcon = 2;
    public static final int key_actionBarDefaultSelector = 3;
    public static final int key_actionBarDefaultSubmenuBackground = 4;
    public static final int key_actionBarDefaultSubmenuSeparator = 5;
    public static final int key_actionBarDefaultTitle = 6;
    public static final int key_actionBarTabLine = 7;
    public static final int key_actionBarWhiteSelector = 8;
    public static final int key_chat_attachAudioBackground = 9;
    public static final int key_chat_attachContactBackground = 10;
    public static final int key_chat_attachGalleryBackground = 11;
    public static final int key_chat_attachLocationBackground = 12;
    public static final int key_chat_attachPollBackground = 13;
    public static final int key_chat_attachTemplatesBackground = 14;
    public static final int key_chat_messageLinkIn = 15;
    public static final int key_chat_messagePanelBackground = 16;
    public static final int key_chat_messagePanelCursor = 17;
    public static final int key_chat_messagePanelHint = 18;
    public static final int key_chat_messagePanelIcons = 19;
    public static final int key_chat_messagePanelSend = 20;
    public static final int key_chat_messagePanelShadow = 21;
    public static final int key_chat_messagePanelText = 22;
    public static final int key_chat_messageTextIn = 23;
    public static final int key_chat_replyPanelClose = 24;
    public static final int key_chat_replyPanelIcons = 25;
    public static final int key_chat_replyPanelName = 26;
    public static final int key_chats_actionBackground = 27;
    public static final int key_chats_archiveBackground = 28;
    public static final int key_chats_menuItemIcon = 29;
    public static final int key_chats_menuName = 30;
    public static final int key_chats_message = 31;
    public static final int key_chats_message_threeLines = 32;
    public static final int key_chats_name = 33;
    public static final int key_chats_nameMessage_threeLines = 34;
    public static final int key_chats_pinnedOverlay = 35;
    public static final int key_checkboxCheck = 36;
    public static final int key_checkboxDisabled = 37;
    public static final int key_color_green = 38;
    public static final int key_color_red = 39;
    public static final int key_color_yellow = 40;
    public static final int key_dialogBackground = 41;
    public static final int key_dialogBackgroundGray = 42;
    public static final int key_dialogRadioBackgroundChecked = 43;
    public static final int key_dialogRoundCheckBox = 44;
    public static final int key_dialogRoundCheckBoxCheck = 45;
    public static final int key_dialogScrollGlow = 46;
    public static final int key_dialogSearchHint = 47;
    public static final int key_dialogShadowLine = 48;
    public static final int key_dialogTextBlack = 49;
    public static final int key_dialogTextBlue2 = 50;
    public static final int key_dialogTextGray2 = 51;
    public static final int key_dialogTextGray3 = 52;
    public static final int key_dialogTextGray4 = 53;
    public static final int key_dialogTextLink = 54;
    public static final int key_dialogTopBackground = 55;
    public static final int key_divider = 56;
    public static final int key_featuredStickers_addButton = 57;
    public static final int key_featuredStickers_addButtonPressed = 58;
    public static final int key_featuredStickers_buttonText = 59;
    public static final int key_fill_RedNormal = 60;
    public static final int key_glass_defaultIcon = 61;
    public static final int key_graySection = 62;
    public static final int key_inappPlayerClose = 63;
    public static final int key_listSelector = 64;
    public static final int key_premiumGradient1 = 65;
    public static final int key_premiumGradient2 = 66;
    public static final int key_premiumGradient3 = 67;
    public static final int key_premiumGradient4 = 68;
    public static final int key_premiumGradientBackground1 = 69;
    public static final int key_premiumGradientBackground2 = 70;
    public static final int key_premiumGradientBackground3 = 71;
    public static final int key_premiumGradientBackground4 = 72;
    public static final int key_premiumGradientBackgroundOverlay = 73;
    public static final int key_premiumStarGradient1 = 74;
    public static final int key_premiumStarGradient2 = 75;
    public static final int key_premiumStartSmallStarsColor = 76;
    public static final int key_premiumStartSmallStarsColor2 = 77;
    public static final int key_profile_tabSelectedLine = 78;
    public static final int key_profile_tabSelectedText = 79;
    public static final int key_profile_tabSelector = 80;
    public static final int key_profile_tabText = 81;
    public static final int key_radioBackground = 82;
    public static final int key_radioBackgroundChecked = 83;
    public static final int key_sheet_scrollUp = 84;
    public static final int key_stickers_menu = 85;
    public static final int key_stickers_menuSelector = 86;
    public static final int key_stories_circle_closeFriends2 = 87;
    public static final int key_switch2TrackChecked = 88;
    public static final int key_switchTrack = 89;
    public static final int key_switchTrackChecked = 90;
    public static final int key_table_border = 91;
    public static final int key_telegram_color = 92;
    public static final int key_text_RedBold = 93;
    public static final int key_text_RedRegular = 94;
    public static final int key_undo_cancelColor = 95;
    public static final int key_undo_infoColor = 96;
    public static final int key_windowBackgroundChecked = 97;
    public static final int key_windowBackgroundGray = 98;
    public static final int key_windowBackgroundGrayShadow = 99;
    public static final int key_windowBackgroundUnchecked = 100;
    public static final int key_windowBackgroundWhite = 101;
    public static final int key_windowBackgroundWhiteBlackText = 102;
    public static final int key_windowBackgroundWhiteBlueButton = 103;
    public static final int key_windowBackgroundWhiteBlueHeader = 104;
    public static final int key_windowBackgroundWhiteBlueIcon = 105;
    public static final int key_windowBackgroundWhiteBlueText = 106;
    public static final int key_windowBackgroundWhiteBlueText2 = 107;
    public static final int key_windowBackgroundWhiteBlueText4 = 108;
    public static final int key_windowBackgroundWhiteBlueText6 = 109;
    public static final int key_windowBackgroundWhiteGrayIcon = 110;
    public static final int key_windowBackgroundWhiteGrayText = 111;
    public static final int key_windowBackgroundWhiteGrayText2 = 112;
    public static final int key_windowBackgroundWhiteGrayText3 = 113;
    public static final int key_windowBackgroundWhiteGrayText4 = 114;
    public static final int key_windowBackgroundWhiteGrayText5 = 115;
    public static final int key_windowBackgroundWhiteGrayText6 = 116;
    public static final int key_windowBackgroundWhiteHintText = 117;

    private static final String[] keyNames = {
        "actionBarActionModeDefaultSelector",
        "actionBarDefault",
        "actionBarDefaultIcon",
        "actionBarDefaultSelector",
        "actionBarDefaultSubmenuBackground",
        "actionBarDefaultSubmenuSeparator",
        "actionBarDefaultTitle",
        "actionBarTabLine",
        "actionBarWhiteSelector",
        "chat_attachAudioBackground",
        "chat_attachContactBackground",
        "chat_attachGalleryBackground",
        "chat_attachLocationBackground",
        "chat_attachPollBackground",
        "chat_attachTemplatesBackground",
        "chat_messageLinkIn",
        "chat_messagePanelBackground",
        "chat_messagePanelCursor",
        "chat_messagePanelHint",
        "chat_messagePanelIcons",
        "chat_messagePanelSend",
        "chat_messagePanelShadow",
        "chat_messagePanelText",
        "chat_messageTextIn",
        "chat_replyPanelClose",
        "chat_replyPanelIcons",
        "chat_replyPanelName",
        "chats_actionBackground",
        "chats_archiveBackground",
        "chats_menuItemIcon",
        "chats_menuName",
        "chats_message",
        "chats_message_threeLines",
        "chats_name",
        "chats_nameMessage_threeLines",
        "chats_pinnedOverlay",
        "checkboxCheck",
        "checkboxDisabled",
        "color_green",
        "color_red",
        "color_yellow",
        "dialogBackground",
        "dialogBackgroundGray",
        "dialogRadioBackgroundChecked",
        "dialogRoundCheckBox",
        "dialogRoundCheckBoxCheck",
        "dialogScrollGlow",
        "dialogSearchHint",
        "dialogShadowLine",
        "dialogTextBlack",
        "dialogTextBlue2",
        "dialogTextGray2",
        "dialogTextGray3",
        "dialogTextGray4",
        "dialogTextLink",
        "dialogTopBackground",
        "divider",
        "featuredStickers_addButton",
        "featuredStickers_addButtonPressed",
        "featuredStickers_buttonText",
        "fill_RedNormal",
        "glass_defaultIcon",
        "graySection",
        "inappPlayerClose",
        "listSelector",
        "premiumGradient1",
        "premiumGradient2",
        "premiumGradient3",
        "premiumGradient4",
        "premiumGradientBackground1",
        "premiumGradientBackground2",
        "premiumGradientBackground3",
        "premiumGradientBackground4",
        "premiumGradientBackgroundOverlay",
        "premiumStarGradient1",
        "premiumStarGradient2",
        "premiumStartSmallStarsColor",
        "premiumStartSmallStarsColor2",
        "profile_tabSelectedLine",
        "profile_tabSelectedText",
        "profile_tabSelector",
        "profile_tabText",
        "radioBackground",
        "radioBackgroundChecked",
        "sheet_scrollUp",
        "stickers_menu",
        "stickers_menuSelector",
        "stories_circle_closeFriends2",
        "switch2TrackChecked",
        "switchTrack",
        "switchTrackChecked",
        "table_border",
        "telegram_color",
        "text_RedBold",
        "text_RedRegular",
        "undo_cancelColor",
        "undo_infoColor",
        "windowBackgroundChecked",
        "windowBackgroundGray",
        "windowBackgroundGrayShadow",
        "windowBackgroundUnchecked",
        "windowBackgroundWhite",
        "windowBackgroundWhiteBlackText",
        "windowBackgroundWhiteBlueButton",
        "windowBackgroundWhiteBlueHeader",
        "windowBackgroundWhiteBlueIcon",
        "windowBackgroundWhiteBlueText",
        "windowBackgroundWhiteBlueText2",
        "windowBackgroundWhiteBlueText4",
        "windowBackgroundWhiteBlueText6",
        "windowBackgroundWhiteGrayIcon",
        "windowBackgroundWhiteGrayText",
        "windowBackgroundWhiteGrayText2",
        "windowBackgroundWhiteGrayText3",
        "windowBackgroundWhiteGrayText4",
        "windowBackgroundWhiteGrayText5",
        "windowBackgroundWhiteGrayText6",
        "windowBackgroundWhiteHintText"
    };

    public static final int RIPPLE_MASK_CIRCLE_20DP = 1;
    public static final int RIPPLE_MASK_ALL = 2;

    public static final Paint dividerPaint = new Paint();
    public static final Paint dialogs_onlineCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint chat_instantViewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint chat_actionBackgroundGradientDarkenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A flat translucent fill here, not the shadow image the core's compose panel draws.
     */
    public static Drawable chat_composeShadowDrawable = new ColorDrawable(0x20000000);
    /** Set while a chat wallpaper loads; the palette has no wallpaper, so it stays null. */
    public static Object wallpaperLoadTask;

    private static final HashMap<String, Paint> themePaints = new HashMap<>();
    private static final HashMap<String, Drawable> themeDrawables = new HashMap<>();

    static {
        dividerPaint.setColor(getColor(key_divider));
        dividerPaint.setStrokeWidth(1);
        chat_instantViewPaint.setColor(getColor(key_chat_messageLinkIn));
        chat_actionBackgroundGradientDarkenPaint.setColor(0x15000000);
    }

    public interface ResourcesProvider {
        int getColor(int key);

        default int getColorOrDefault(int key) {
            return getColor(key);
        }

        default Drawable getDrawable(String key) {
            return null;
        }

        default Paint getPaint(String key) {
            return null;
        }

        default boolean hasGradientService() {
            return false;
        }

        default void applyServiceShaderMatrix(int w, int h, float translationX, float translationY) {
        }

        default boolean isDark() {
            return Theme.isCurrentThemeDark();
        }
    }

    /** A view that repaints itself from the palette. */
    public interface Colorable {
        void updateColors();
    }

    public static int getColor(int key) {
        return getColor(key, null);
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        if (resourcesProvider != null) {
            return resourcesProvider.getColor(key);
        }
        // Without a provider the colour comes from the key's name through defaultColor rather than
        // from an applied theme as in the core; a key outside keyNames gives black.
        return key >= 0 && key < keyNames.length ? defaultColor(keyNames[key]) : Color.BLACK;
    }

    /** The day palette: the key's name says what it paints. */
    private static int defaultColor(String name) {
        if (name.contains("Selector") || name.contains("selector")) return 0x1a000000;
        if (name.equals("radioBackground") || name.equals("checkboxDisabled")) return 0xff9e9e9e;
        if (name.equals("graySection")) return 0xfff0f0f3;
        if (name.contains("Shadow") || name.contains("ScrollGlow") || name.equals("chats_pinnedOverlay")) return 0x1f000000;
        // ("featured" holds "red" but names no red)
        if (name.contains("Red") || name.replace("featured", "").contains("red") || name.contains("Close") && name.startsWith("inapp")) return 0xffe53935;
        if (name.contains("green")) return 0xff43a047;
        if (name.contains("yellow")) return 0xfff9a825;
        if (name.contains("premium")) return name.endsWith("Overlay") ? Color.WHITE : name.contains("Background") ? 0xff7e57c2 : 0xff9c6ade;
        if (name.endsWith("buttonText") || name.endsWith("Check") || name.equals("undo_infoColor")) return Color.WHITE;
        if (name.contains("GrayText") || name.contains("Hint") || name.contains("Gray2") || name.contains("Gray3") || name.contains("Gray4")) return 0xff8a8a8e;
        if (name.contains("Blue") || name.contains("Link") || name.contains("addButton") || name.contains("Checked") || name.contains("actionBackground")
                || name.contains("Send") || name.contains("telegram") || name.contains("TabSelected") || name.contains("tabSelected") || name.contains("TabLine")
                || name.contains("Cursor") || name.contains("undo_cancel") || name.contains("closeFriends") || name.contains("replyPanelName") || name.contains("sheet_scrollUp")) return 0xff3a8ee6;
        if (name.contains("Text") || name.contains("Title") || name.contains("name") || name.contains("Name") || name.contains("Black") || name.contains("message") && !name.endsWith("Background")) return 0xff222222;
        if (name.contains("Gray") || name.contains("Icon") || name.contains("Icons") || name.contains("divider") || name.contains("Unchecked")
                || name.contains("Disabled") || name.contains("Track") || name.contains("border") || name.contains("Separator") || name.contains("tabText")
                || name.contains("menu") || name.contains("radioBackground") || name.contains("RoundCheckBox")) {
            return name.contains("Background") || name.contains("Section") || name.contains("Menu") || name.equals("graySection") ? 0xfff0f0f3 : 0xff9e9e9e;
        }
        if (name.startsWith("chat_attach")) return 0xff4fa3f0;
        if (name.contains("archive")) return 0xff9e9e9e;
        return Color.WHITE;
    }

    /**
     * Always false here, where the core reports whether the applied theme is dark;
     * ResourcesProvider.isDark inherits this value.
     */
    public static boolean isCurrentThemeDark() {
        return false;
    }

    public static int getEventType() {
        return -1;
    }

    /**
     * Empty here, so no holiday check time is kept or reset.
     */
    public static void resetLastHolidayCheckTime() {
    }

    public static android.graphics.drawable.Drawable getCachedWallpaperNonBlocking() {
        return null;
    }

    /**
     * Both dialog alert themes here are the fixed light device style, since this palette has no
     * night mode, whereas the core picks by day or night theme.
     */
    public static int getDayNightDateDialogAlertTheme() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    public static int getDayNightTimeDialogAlertTheme() {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    public static int multAlpha(int color, float multiply) {
        if (multiply == 1f) {
            return color;
        }
        return ColorUtils.setAlphaComponent(color, Math.max(0, Math.min(255, (int) (Color.alpha(color) * multiply))));
    }

    public static int blendOver(int a, int b) {
        return ColorUtils.compositeColors(b, a);
    }

    public static Paint getThemePaint(String key) {
        Paint paint = themePaints.get(key);
        // Any key gets a new paint on first request and keeps it, where the core hands back only
        // paints it has defined and null for others.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // the service bubbles' paints stay dark over the chat's light backdrop; the others paint as the compose panel
            paint.setColor(key.startsWith("paintChatAction") ? 0xff222222 : getColor(key_chat_messagePanelBackground));
            themePaints.put(key, paint);
        }
        return paint;
    }

    public static Drawable getThemeDrawable(String key) {
        Drawable drawable = themeDrawables.get(key);
        if (drawable == null) {
            // Any key starting with drawableMsg becomes a stub bubble and every other key a gray
            // fill, both cached; the core returns only drawables it has defined and null for
            // others.
            if (key.startsWith("drawableMsg")) {
                drawable = new MessageDrawable(MessageDrawable.TYPE_TEXT, key.startsWith("drawableMsgOut"), key.contains("Selected"));
            } else {
                drawable = new ColorDrawable(getColor(key_windowBackgroundGray));
            }
            themeDrawables.put(key, drawable);
        }
        return drawable;
    }

    public static Drawable getThemedDrawable(Context context, int resId, int shadowColor) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(new android.graphics.PorterDuffColorFilter(shadowColor, android.graphics.PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    public static Drawable getThemedDrawableByKey(Context context, int resId, int key) {
        return getThemedDrawable(context, resId, getColor(key));
    }

    public static Drawable getThemedDrawableByKey(Context context, int resId, int key, ResourcesProvider resourcesProvider) {
        return getThemedDrawable(context, resId, getColor(key, resourcesProvider));
    }

    public static GradientDrawable createRoundRectDrawable(int rad, int defaultColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(rad);
        drawable.setColor(defaultColor);
        return drawable;
    }

    /** Rounded by [topRad] at the top corners and [bottomRad] at the bottom ones. */
    public static GradientDrawable createRoundRectDrawable(int topRad, int bottomRad, int defaultColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{topRad, topRad, topRad, topRad, bottomRad, bottomRad, bottomRad, bottomRad});
        drawable.setColor(defaultColor);
        return drawable;
    }

    public static Drawable createRoundRectDrawableShadowed(int rad, int defaultColor) {
        // No shadow is added here; the result is the same plain rounded rectangle as
        // createRoundRectDrawable.
        return createRoundRectDrawable(rad, defaultColor);
    }

    public static Drawable createCircleDrawable(int size, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    private static Drawable mask(int radius) {
        if (radius <= 0) {
            return new ColorDrawable(Color.WHITE);
        }
        return createRoundRectDrawable(radius, Color.WHITE);
    }

    public static Drawable createSimpleSelectorRoundRectDrawable(int rad, int defaultColor, int pressedColor) {
        return createSimpleSelectorRoundRectDrawable(rad, defaultColor, pressedColor, pressedColor);
    }

    public static Drawable createSimpleSelectorRoundRectDrawable(int rad, int defaultColor, int pressedColor, int maskColor) {
        // maskColor is ignored here: the mask is always white, shaped only by rad.
        return new RippleDrawable(ColorStateList.valueOf(pressedColor), createRoundRectDrawable(rad, defaultColor), mask(rad));
    }

    public static Drawable createSelectorDrawable(int color) {
        return createSelectorDrawable(color, 1, -1);
    }

    public static Drawable createSelectorDrawable(int color, int maskType) {
        return createSelectorDrawable(color, maskType, -1);
    }

    public static Drawable createSelectorDrawable(int color, int maskType, int radius) {
        // Every maskType other than RIPPLE_MASK_ALL gets mask(radius), so RIPPLE_MASK_CIRCLE_20DP
        // with the default radius -1 gets a full-rectangle mask instead of the core's 20dp circle.
        Drawable maskDrawable = maskType == RIPPLE_MASK_ALL ? null : mask(radius);
        return new RippleDrawable(ColorStateList.valueOf(color), null, maskDrawable);
    }

    public static Drawable createRadSelectorDrawable(int color, int topRad, int bottomRad) {
        return createRadSelectorDrawable(0, color, topRad, bottomRad);
    }

    public static Drawable createRadSelectorDrawable(int backgroundColor, int color, int topRad, int bottomRad) {
        float t = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, topRad, android.content.res.Resources.getSystem().getDisplayMetrics());
        float b = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, bottomRad, android.content.res.Resources.getSystem().getDisplayMetrics());
        float[] radii = {t, t, t, t, b, b, b, b};
        GradientDrawable content = new GradientDrawable();
        content.setCornerRadii(radii);
        content.setColor(backgroundColor);
        ShapeDrawable maskDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        return new RippleDrawable(ColorStateList.valueOf(color), backgroundColor == 0 ? null : content, maskDrawable);
    }

    public static Drawable getRoundRectSelectorDrawable(int color) {
        return createSimpleSelectorRoundRectDrawable(6, 0, multAlpha(color, 0.2f));
    }

    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        return getSelectorDrawable(getColor(key_listSelector), whiteBackground);
    }

    public static Drawable getSelectorDrawable(int color, boolean whiteBackground) {
        Drawable content = whiteBackground ? new ColorDrawable(getColor(key_windowBackgroundWhite)) : null;
        return new RippleDrawable(ColorStateList.valueOf(color), content, new ColorDrawable(Color.WHITE));
    }

    public static void setSelectorDrawableColor(Drawable drawable, int color, boolean selected) {
        if (drawable instanceof RippleDrawable) {
            ((RippleDrawable) drawable).setColor(ColorStateList.valueOf(color));
        } else if (drawable instanceof StateListDrawable) {
            drawable.setTint(color);
        }
    }

    public static void setMaskDrawableRad(Drawable drawable, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        if (drawable instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) drawable;
            float d = android.content.res.Resources.getSystem().getDisplayMetrics().density;
            float[] radii = {topLeft * d, topLeft * d, topRight * d, topRight * d, bottomRight * d, bottomRight * d, bottomLeft * d, bottomLeft * d};
            for (int i = 0; i < ripple.getNumberOfLayers(); i++) {
                if (ripple.getId(i) == android.R.id.mask) {
                    ripple.setDrawableByLayerId(android.R.id.mask, new ShapeDrawable(new RoundRectShape(radii, null, null)));
                }
            }
        }
    }

    /** Ripple backgrounds that take their colour from the view's own background. */
    public static class AdaptiveRipple {
        public static Drawable filledCircle() {
            // The radius is -1 here, so the ripple mask is a full rectangle rather than a circle.
            return createSelectorDrawable(getColor(key_listSelector), RIPPLE_MASK_CIRCLE_20DP);
        }

        public static Drawable filledCircleByKey(int backgroundKey, float radius) {
            // backgroundKey is ignored here: the ripple is always the black-text colour 0xff222222
            // at alpha 25 (255 × 0.1 truncated), whereas the core's adaptive ripple derives it
            // from the background colour.
            return createSelectorDrawable(multAlpha(getColor(key_windowBackgroundWhiteBlackText), 0.1f), 1, (int) (radius * android.content.res.Resources.getSystem().getDisplayMetrics().density));
        }

        public static Drawable filledRect(int backgroundColor, float radius) {
            int r = (int) (radius * android.content.res.Resources.getSystem().getDisplayMetrics().density);
            return new RippleDrawable(ColorStateList.valueOf(multAlpha(ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE, 0.1f)), null, mask(r));
        }
    }
}
