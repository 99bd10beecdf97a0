// Stand-in for the messenger core's RichInlineButtonEditor: the editor of an inline button in a message being composed (its text and link); the button itself is reached through a Target (see README).
package org.telegram.ui.iv;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ItemOptions;

public class RichInlineButtonEditor {

    /** The button being edited: a new one over a selection, or an existing span. */
    public interface Target {
        CharSequence getButtonText();

        String getButtonUrl();

        /** Puts the button (text and link) in place. */
        void apply(CharSequence text, String url);

        /** Takes the button out, leaving its text. */
        void remove();
    }

    /** Opens the editor for the target over the fragment; options is the menu it was opened from. */
    public static void show(ItemOptions options, BaseFragment fragment, Context context, Theme.ResourcesProvider resourcesProvider, Target target) {
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), 0);
        EditText textField = new EditText(context);
        textField.setHint("Button text");
        textField.setText(target.getButtonText());
        fields.addView(textField);
        EditText urlField = new EditText(context);
        urlField.setHint("Link");
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setText(target.getButtonUrl());
        fields.addView(urlField);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, resourcesProvider)
                .setTitle("Button")
                .setView(fields)
                .setPositiveButton("Save", (dialog, which) -> {
                    String url = urlField.getText().toString().trim();
                    if (textField.length() > 0 && !url.isEmpty()) {
                        target.apply(textField.getText().toString(), url);
                    }
                })
                .setNegativeButton("Cancel", null);
        if (target.getButtonUrl() != null) {
            builder.setNeutralButton("Remove", (dialog, which) -> target.remove());
        }
        if (options != null) {
            options.dismiss();
        }
        fragment.showDialog(builder.create());
    }
}
