// Stand-in for the messenger core's AndroidUtilities: display metrics, the main-thread handler, keyboard,
// window and text helpers that the project calls (see README).
package org.telegram.messenger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.ActionBar.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class AndroidUtilities {

    public static float density = 1;
    public static Point displaySize = new Point();
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static int statusBarHeight;
    public static int navigationBarHeight;
    public static final RectF rectTmp = new RectF();
    public static final Rect rectTmp2 = new Rect();
    public static final int[] pointTmp2 = new int[2];
    public static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
    private static Boolean isTablet;

    static {
        Context context = ApplicationLoader.applicationContext;
        checkDisplaySize(context, null);
    }

    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics() : android.content.res.Resources.getSystem().getDisplayMetrics();
        displayMetrics.setTo(metrics);
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        if (context != null) {
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = id > 0 ? context.getResources().getDimensionPixelSize(id) : dp(24);
            id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        } else {
            statusBarHeight = dp(24);
        }
    }

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static float dpf2(float value) {
        if (value == 0) {
            return 0;
        }
        return density * value;
    }

    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    public static double lerp(double a, double b, float f) {
        return a + f * (b - a);
    }

    public static int lerp(int a, int b, float f) {
        return (int) (a + f * (b - a));
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            uiHandler.post(runnable);
        } else {
            uiHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        if (runnable != null) {
            uiHandler.removeCallbacks(runnable);
        }
    }

    public static Typeface bold() {
        return getTypeface("fonts/rmedium.ttf");
    }

    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                } catch (Exception e) {
                    // The font asset is absent: the system face of the same kind stands for it.
                    typeface = assetPath.contains("mono") ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.NORMAL);
                }
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    public static boolean showKeyboard(View view) {
        if (view == null) {
            return false;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isTablet() {
        if (isTablet == null) {
            Context context = ApplicationLoader.applicationContext;
            isTablet = context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
        return isTablet;
    }

    public static void requestAdjustResize(Activity activity, int classGuid) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public static void requestAdjustNothing(Activity activity, int classGuid) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    public static void removeFromParent(View child) {
        if (child != null && child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    public static int getShadowHeight() {
        return density >= 4.0f ? 2 : density >= 2.0f ? 1 : 1;
    }

    // Turns <b>…</b> and **…** into bold and <br> into a line break.
    public static SpannableStringBuilder replaceTags(String str) {
        SpannableStringBuilder builder = new SpannableStringBuilder(str == null ? "" : str.replace("<br>", "\n").replace("<br/>", "\n"));
        for (String[] tag : new String[][]{{"<b>", "</b>"}, {"**", "**"}}) {
            int start;
            while ((start = TextUtils.indexOf(builder, tag[0])) >= 0) {
                int end = TextUtils.indexOf(builder, tag[1], start + tag[0].length());
                if (end < 0) {
                    break;
                }
                builder.replace(end, end + tag[1].length(), "");
                builder.replace(start, start + tag[0].length(), "");
                builder.setSpan(new android.text.style.TypefaceSpan(bold()), start, end - tag[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    public static SpannableStringBuilder replaceSingleTag(String str, Runnable runnable) {
        return replaceSingleTag(str, -1, 0, runnable, null);
    }

    public static SpannableStringBuilder replaceSingleTag(String str, int colorKey, int type, Runnable runnable) {
        return replaceSingleTag(str, colorKey, type, runnable, null);
    }

    // The text between the first pair of ** becomes a link (type 1: bold, no colour) that runs the given action.
    public static SpannableStringBuilder replaceSingleTag(String str, int colorKey, int type, Runnable runnable, Theme.ResourcesProvider resourcesProvider) {
        if (str == null) {
            str = "";
        }
        int start = str.indexOf("**");
        int end = start < 0 ? -1 : str.indexOf("**", start + 2);
        if (start < 0 || end < 0) {
            return new SpannableStringBuilder(str);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(str.substring(0, start) + str.substring(start + 2, end) + str.substring(end + 2));
        int spanEnd = end - 2;
        if (type == 1) {
            builder.setSpan(new android.text.style.TypefaceSpan(bold()), start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    if (colorKey >= 0) {
                        ds.setColor(Theme.getColor(colorKey, resourcesProvider));
                    }
                }

                @Override
                public void onClick(View widget) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }, start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static CharSequence replaceCharSequence(String what, CharSequence from, CharSequence obj) {
        SpannableStringBuilder builder = from instanceof SpannableStringBuilder ? (SpannableStringBuilder) from : new SpannableStringBuilder(from);
        int index = TextUtils.indexOf(builder, what);
        if (index >= 0) {
            builder.replace(index, index + what.length(), obj);
        }
        return builder;
    }

    public static String replaceNewLines(CharSequence text) {
        return text == null ? null : text.toString().replace('\n', ' ');
    }

    public static boolean addToClipboard(CharSequence text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
            return true;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
    }

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return String.format(Locale.US, "%d B", size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", size / 1024.0f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", size / 1024.0f / 1024.0f);
        }
        return String.format(Locale.US, "%.1f GB", size / 1024.0f / 1024.0f / 1024.0f);
    }

    public static void updateViewVisibilityAnimated(View view, boolean show, float scaleFactor, boolean animated) {
        if (view == null) {
            return;
        }
        if (view.getParent() == null) {
            animated = false;
        }
        view.animate().setListener(null).cancel();
        if (!animated) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            view.setTag(show ? 1 : null);
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (show && view.getTag() == null) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0f);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
            view.animate().alpha(1f).scaleY(1f).scaleX(1f).setDuration(150).start();
            view.setTag(1);
        } else if (!show && view.getTag() != null) {
            view.animate().alpha(0).scaleY(scaleFactor).scaleX(scaleFactor).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            }).setDuration(150).start();
            view.setTag(null);
        }
    }

    // The passcode lock is not part of this build's core: there is never a passcode to show.
    public static boolean needShowPasscode() {
        return needShowPasscode(false);
    }

    public static boolean needShowPasscode(boolean reset) {
        return SharedConfig.isWaitingForPasscodeEnter;
    }

    public static void setLightStatusBar(Window window, boolean enable) {
        if (window != null) {
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(enable);
        }
    }

    public static void setLightNavigationBar(View view, boolean enable) {
        if (view != null) {
            int flags = view.getSystemUiVisibility();
            flags = enable ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            view.setSystemUiVisibility(flags);
        }
    }

    public static void setLightNavigationBar(Window window, boolean enable) {
        if (window != null) {
            setLightNavigationBar(window.getDecorView(), enable);
        }
    }

    public static void setNavigationBarColor(android.app.Dialog dialog, int color, boolean animated) {
        if (dialog != null) {
            setNavigationBarColor(dialog.getWindow(), color, animated);
        }
    }

    public static void setLightNavigationBar(android.app.Dialog dialog, boolean enable) {
        if (dialog != null) {
            setLightNavigationBar(dialog.getWindow(), enable);
        }
    }

    public static void setNavigationBarColor(Window window, int color, boolean animated) {
        if (window != null) {
            window.setNavigationBarColor(color);
        }
    }

    public static void enableEdgeToEdge(Window window) {
        if (window != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
    }

    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean isActivityRunning(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    public static boolean isSafeToShow(Context context) {
        Activity activity = findActivity(context);
        return activity == null || isActivityRunning(activity);
    }

    public static void shakeViewSpring(View view) {
        shakeViewSpring(view, 10);
    }

    public static void shakeViewSpring(View view, float shiftDp) {
        if (view == null) {
            return;
        }
        float shift = dp(shiftDp);
        view.animate().cancel();
        view.setTranslationX(0);
        view.animate().translationX(shift).setDuration(50).withEndAction(() ->
                view.animate().translationX(-shift).setDuration(100).withEndAction(() ->
                        view.animate().translationX(0).setDuration(50).start()).start()).start();
    }

    public static String getHostAuthority(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            String host = Uri.parse(uri).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return null;
        }
    }

    public static File getCacheDir() {
        Context context = ApplicationLoader.applicationContext;
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }

    // Highlights the words of the query that begin the first or the last name.
    public static CharSequence generateSearchName(String name, String name2, String q) {
        if (name == null && name2 == null || TextUtils.isEmpty(name) && TextUtils.isEmpty(name2)) {
            return "";
        }
        String full = name == null ? name2 : name2 == null || name2.isEmpty() ? name : name + " " + name2;
        SpannableStringBuilder builder = new SpannableStringBuilder(full);
        if (q != null && !q.isEmpty()) {
            int index = full.toLowerCase(Locale.ROOT).indexOf(q.toLowerCase(Locale.ROOT));
            if (index >= 0) {
                builder.setSpan(new ForegroundColorSpan(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4)), index, index + q.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    public static double computePerceivedBrightness(int color) {
        return (Color.red(color) * 0.2126f + Color.green(color) * 0.7152f + Color.blue(color) * 0.0722f) / 255f;
    }

    public static int multiplyAlphaComponent(int color, float multiplier) {
        return ColorUtils.setAlphaComponent(color, (int) (Color.alpha(color) * multiplier));
    }

    public static void vibrateCursor(View view) {
        if (view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    public static void lockOrientation(Activity activity, int orientation) {
        if (activity != null) {
            activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void unlockOrientation(Activity activity) {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    // A link is shown in a confirmation when its visible text hides where it leads (non-Latin look-alikes).
    public static boolean shouldShowUrlInAlert(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) {
                return false;
            }
            for (int i = 0; i < host.length(); i++) {
                if (host.charAt(i) > 127) {
                    return true;
                }
            }
            return host.startsWith("xn--") || host.contains(".xn--");
        } catch (Exception e) {
            return false;
        }
    }

    public static void setScrollViewEdgeEffectColor(ScrollView scrollView, int color) {
        if (scrollView != null) {
            scrollView.setEdgeEffectColor(color);
        }
    }

    public static void scrollToFragmentRow(INavigationLayout parentLayout, String rowName) {
        // The core's settings screens are stand-ins without row names: nothing to scroll to.
    }

    public static Point getRealScreenSize() {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) ApplicationLoader.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
        size.set(bounds.width(), bounds.height());
        return size;
    }

    // Other installed apps of the same package family as this one, by package name.
    public static List<String> installedTelegramPackages() {
        ArrayList<String> result = new ArrayList<>();
        Context context = ApplicationLoader.applicationContext;
        for (android.content.pm.PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.startsWith("org.telegram.") && !info.packageName.equals(context.getPackageName())) {
                result.add(info.packageName);
            }
        }
        return result;
    }
}
