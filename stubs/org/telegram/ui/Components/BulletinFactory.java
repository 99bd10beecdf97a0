// Stand-in for the messenger core's BulletinFactory: makes the Bulletins a screen shows (text, icon, undo, action button), in a fragment's or a given container (see README).
package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public final class BulletinFactory {

    private static FrameLayout globalContainer;

    private final BaseFragment fragment;
    private final FrameLayout containerLayout;
    private final Theme.ResourcesProvider resourcesProvider;

    public static BulletinFactory of(BaseFragment fragment) {
        return new BulletinFactory(fragment, null, fragment != null ? fragment.getResourceProvider() : null);
    }

    public static BulletinFactory of(FrameLayout containerLayout, Theme.ResourcesProvider resourcesProvider) {
        return new BulletinFactory(null, containerLayout, resourcesProvider);
    }

    /** For notices with no screen at hand: the window of the current activity. */
    public static BulletinFactory global() {
        // Until setGlobalContainer has been called, this gives a factory with no container at all;
        // the core's global() does not wait on such a setter but finds the last fragment, or a
        // window of its own, to show in.
        return new BulletinFactory(null, globalContainer, null);
    }

    /** The window container that global bulletins go into; the main activity sets it. */
    public static void setGlobalContainer(FrameLayout container) {
        globalContainer = container;
    }

    public static boolean canShowBulletin(BaseFragment fragment) {
        return fragment != null && fragment.getParentActivity() != null && containerOf(fragment) != null;
    }

    /** A fragment's bulletins go into its layout's overlay, else into its own view. */
    static FrameLayout containerOf(BaseFragment fragment) {
        if (fragment == null) {
            return null;
        }
        if (fragment.getParentLayout() != null) {
            return fragment.getParentLayout().getOverlayContainerView();
        }
        View view = fragment.getFragmentView();
        return view instanceof FrameLayout ? (FrameLayout) view : null;
    }

    public static void showError(String error, FrameLayout container, Theme.ResourcesProvider resourcesProvider) {
        of(container, resourcesProvider).showForError(error);
    }

    private BulletinFactory(BaseFragment fragment, FrameLayout containerLayout, Theme.ResourcesProvider resourcesProvider) {
        this.fragment = fragment;
        this.containerLayout = containerLayout;
        this.resourcesProvider = resourcesProvider;
    }

    private Context getContext() {
        if (fragment != null) {
            Context context = fragment.getParentActivity();
            return context != null ? context : fragment.getContext();
        }
        return containerLayout != null ? containerLayout.getContext() : null;
    }

    private Bulletin create(Bulletin.Layout layout, int duration) {
        if (fragment != null) {
            return Bulletin.make(fragment, layout, duration);
        }
        return Bulletin.make(containerLayout, layout, duration);
    }

    private Bulletin.LottieLayout lottieLayout(int iconRes, CharSequence title, CharSequence text) {
        Bulletin.LottieLayout layout = new Bulletin.LottieLayout(getContext(), resourcesProvider);
        if (iconRes != 0) {
            layout.setAnimation(iconRes, 36, 36);
        }
        if (title != null) {
            layout.titleTextView.setText(title);
            layout.titleTextView.setVisibility(View.VISIBLE);
        }
        layout.textView.setText(text);
        return layout;
    }

    private Bulletin withAction(Bulletin.LottieLayout layout, CharSequence button, int duration, Runnable action) {
        if (button != null) {
            Bulletin.UndoButton undoButton = new Bulletin.UndoButton(getContext(), true, resourcesProvider)
                    .setText(button)
                    .setUndoAction(action);
            layout.setButton(undoButton);
        }
        return create(layout, duration);
    }

    public Bulletin createSimpleBulletin(CharSequence title, CharSequence text) {
        return create(lottieLayout(0, title, text), Bulletin.DURATION_LONG);
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence text) {
        return create(lottieLayout(iconRawId, null, text), Bulletin.DURATION_SHORT);
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence title, CharSequence subtitle) {
        return create(lottieLayout(iconRawId, title, subtitle), Bulletin.DURATION_LONG);
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence text, CharSequence button, Runnable onButtonClick) {
        return withAction(lottieLayout(iconRawId, null, text), button, Bulletin.DURATION_LONG, onButtonClick);
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence text, CharSequence button, int duration, Runnable onButtonClick) {
        return withAction(lottieLayout(iconRawId, null, text), button, duration, onButtonClick);
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence title, CharSequence subtitle, CharSequence button, Runnable onButtonClick) {
        return withAction(lottieLayout(iconRawId, title, subtitle), button, Bulletin.DURATION_PROLONG, onButtonClick);
    }

    public Bulletin createSimpleBulletin(Drawable drawable, CharSequence title, CharSequence subtitle) {
        Bulletin.LottieLayout layout = lottieLayout(0, title, subtitle);
        layout.imageView.setImageDrawable(drawable);
        return create(layout, Bulletin.DURATION_LONG);
    }

    public Bulletin createSimpleBulletinWithIconSize(int iconRawId, CharSequence text, int iconSize) {
        Bulletin.LottieLayout layout = lottieLayout(iconRawId, null, text);
        layout.setIconSize(iconSize);
        return create(layout, Bulletin.DURATION_SHORT);
    }

    public Bulletin createImageBulletin(int drawableId, CharSequence text) {
        Bulletin.LottieLayout layout = lottieLayout(0, null, text);
        layout.imageView.setImageResource(drawableId);
        return create(layout, Bulletin.DURATION_SHORT);
    }

    public Bulletin createActionBulletin(int drawableId, CharSequence text, int maxLines, CharSequence button, Runnable action) {
        return createActionBulletin(drawableId, text, maxLines, button, action, null);
    }

    // onHidden runs when the bulletin goes away without its action pressed.
    public Bulletin createActionBulletin(int drawableId, CharSequence text, int maxLines, CharSequence button, Runnable action, Runnable onHidden) {
        Bulletin.LottieLayout layout = lottieLayout(0, null, text);
        layout.imageView.setImageResource(drawableId);
        layout.textView.setSingleLine(false);
        layout.textView.setMaxLines(maxLines);
        layout.setButton(new Bulletin.UndoButton(getContext(), true, resourcesProvider)
                .setText(button)
                .setUndoAction(action)
                .setDelayedAction(onHidden));
        return create(layout, Bulletin.DURATION_LONG);
    }

    public Bulletin createCopyBulletin(String message) {
        // Shows text only with no icon, unlike the core's copy bulletin, which plays an animated
        // copy icon beside the text.
        return create(lottieLayout(0, null, message), Bulletin.DURATION_SHORT);
    }

    public Bulletin createCopyLinkBulletin() {
        // The text is a fixed English string here, where the core's copy-link bulletin takes its
        // text from the localized strings.
        return createCopyBulletin("Link copied to clipboard.");
    }

    public Bulletin createSuccessBulletin(CharSequence text) {
        // Shows no icon, unlike the core's success bulletin, which plays an animated check mark.
        return create(lottieLayout(0, null, text), Bulletin.DURATION_SHORT);
    }

    public Bulletin createErrorBulletin(CharSequence errorMessage) {
        // Shows no icon, unlike the core's error bulletin, which plays an animated info icon.
        return create(lottieLayout(0, null, errorMessage), Bulletin.DURATION_SHORT);
    }

    public Bulletin createUndoBulletin(CharSequence text, Runnable onUndo, Runnable onAction) {
        return createUndoBulletin(text, false, onUndo, onAction);
    }

    /** Undo cancels; when the bulletin hides without undo, onAction runs. */
    public Bulletin createUndoBulletin(CharSequence text, boolean textIsButton, Runnable onUndo, Runnable onAction) {
        Bulletin.LottieLayout layout = lottieLayout(0, null, text);
        layout.setTimer();
        layout.setButton(new Bulletin.UndoButton(getContext(), true, resourcesProvider).setUndoAction(onUndo).setDelayedAction(onAction));
        return create(layout, Bulletin.DURATION_PROLONG);
    }

    public void showForError(String error) {
        if (TextUtils.isEmpty(error)) {
            return;
        }
        createErrorBulletin(error).show();
    }

    public void showForError(TLRPC.TL_error error) {
        if (error != null) {
            showForError(error.text);
        }
    }

    // The fork's bulletins.

    public Bulletin createForkErrorBulletin(CharSequence message) {
        return create(lottieLayout(0, null, message), Bulletin.DURATION_LONG);
    }

    public Bulletin createForkInfoBulletinWithAction(CharSequence text, CharSequence button, Runnable action) {
        return withAction(lottieLayout(0, null, text), button, Bulletin.DURATION_PROLONG, action);
    }

    /** Says that the feature needs the fork's premium; its button opens the premium screen for that source. */
    public Bulletin createForkPremiumRequiredBulletin(BaseFragment fragment, String source) {
        return withAction(lottieLayout(0, null, "This feature needs Premium."), "More", Bulletin.DURATION_PROLONG, () -> {
            try {
                Object screen = Class.forName("com.dalsaLix.ui.premium.subscription.ForkPremiumFragment").getConstructor(String.class).newInstance(source);
                fragment.presentFragment((BaseFragment) screen);
            } catch (ReflectiveOperationException ignored) {
            }
        });
    }
}
