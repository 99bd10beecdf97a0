// Stand-in for the messenger core's TranslateAlert2: a sheet that shows the text to translate; the translation request itself is made by the fork's TranslationArgs owner, not here (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

public class TranslateAlert2 extends BottomSheet {

    public final Object translationArgs;
    private final TextView textView;

    public TranslateAlert2(Context context, String fromLanguage, String toLanguage, CharSequence text, Object translationArgs, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        this.translationArgs = translationArgs;
        setTitle(toLanguage != null && !toLanguage.isEmpty() ? toLanguage : "Translation", true);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        textView.setTextIsSelectable(true);
        int pad = dp(21);
        textView.setPadding(pad, dp(8), pad, dp(16));
        textView.setText(text);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textView);
        setCustomView(scrollView);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public static TranslateAlert2 showAlert(Context context, BaseFragment fragment, String fromLanguage, CharSequence text, Object translationArgs,
                                            ArrayList<?> entities, boolean noforwards, boolean fromChat) {
        return showAlert(context, fragment, 0, fromLanguage, null, text, entities, noforwards, null, null, translationArgs, null);
    }

    public static TranslateAlert2 showAlert(Context context, BaseFragment fragment, int currentAccount, String fromLanguage, String toLanguage, CharSequence text,
                                            ArrayList<?> entities, boolean noforwards, Object onLinkPress, Runnable onDismissed, Object translationArgs, Object extra) {
        if (context == null) {
            return null;
        }
        // entities, noforwards, onLinkPress and currentAccount are dropped in this stub, so the
        // text shows unstyled and copyable, unlike the real sheet, which keeps message formatting
        // and honours noforwards.
        TranslateAlert2 alert = new TranslateAlert2(context, fromLanguage, toLanguage, text, translationArgs, fragment != null ? fragment.getResourceProvider() : null);
        if (onDismissed != null) {
            alert.setOnDismissListener(d -> onDismissed.run());
        }
        if (fragment != null && fragment.getParentActivity() != null) {
            fragment.showDialog(alert);
        } else {
            alert.show();
        }
        return alert;
    }
}
