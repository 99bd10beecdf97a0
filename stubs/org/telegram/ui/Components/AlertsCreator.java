// Stand-in for the messenger core's AlertsCreator: the ready-made alerts the project opens (simple alert, bot launch, disable suggestions) and the date picker colours (see README).
package org.telegram.ui.Components;

import android.content.Context;

import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

public class AlertsCreator {

    /** The colours of the schedule and reminder pickers. */
    public static class ScheduleDatePickerColors {
        public final int textColor;
        public final int backgroundColor;
        public final int iconColor;
        public final int iconSelectorColor;
        public final int subMenuTextColor;
        public final int subMenuBackgroundColor;
        public final int subMenuSelectorColor;
        public final int buttonTextColor;
        public final int buttonBackgroundColor;
        public final int buttonBackgroundPressedColor;

        public ScheduleDatePickerColors() {
            this(null);
        }

        public ScheduleDatePickerColors(Theme.ResourcesProvider rp) {
            textColor = Theme.getColor(Theme.key_dialogTextBlack, rp);
            backgroundColor = Theme.getColor(Theme.key_dialogBackground, rp);
            iconColor = Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, rp);
            iconSelectorColor = Theme.getColor(Theme.key_listSelector, rp);
            subMenuTextColor = Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, rp);
            subMenuBackgroundColor = Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, rp);
            subMenuSelectorColor = Theme.getColor(Theme.key_listSelector, rp);
            buttonTextColor = Theme.getColor(Theme.key_featuredStickers_buttonText, rp);
            buttonBackgroundColor = Theme.getColor(Theme.key_featuredStickers_addButton, rp);
            buttonBackgroundPressedColor = Theme.getColor(Theme.key_featuredStickers_addButtonPressed, rp);
        }
    }

    public static AlertDialog showSimpleAlert(BaseFragment fragment, String text) {
        return showSimpleAlert(fragment, null, text);
    }

    public static AlertDialog showSimpleAlert(BaseFragment fragment, String title, String text) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return null;
        }
        // The button text here is a fixed English "OK", where the messenger core's AlertsCreator
        // takes its alert texts from LocaleController.
        AlertDialog dialog = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .create();
        fragment.showDialog(dialog);
        return dialog;
    }

    /** Asks before a bot's web app opens; OK runs onConfirm. */
    public static void createBotLaunchAlert(BaseFragment fragment, TLRPC.User user, Runnable onConfirm, Runnable onCancel) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        Context context = fragment.getParentActivity();
        String name = user == null ? "" : (user.first_name + (user.last_name != null ? " " + user.last_name : "")).trim();
        // The title, question and button texts are fixed English strings in this stub rather than
        // localized ones as in the messenger core.
        AlertDialog dialog = new AlertDialog.Builder(context, fragment.getResourceProvider())
                .setTitle(name)
                .setMessage("Open " + name + "?")
                .setPositiveButton("Open", (d, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton("Cancel", (d, which) -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .create();
        fragment.showDialog(dialog);
    }

    /** Confirms turning the bot suggestions off; the callback gets false on confirm and true when they stay on. */
    public static void showDisableSuggestionsAlert(BaseFragment fragment, Utilities.Callback<Boolean> callback) {
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        // As above, fixed English texts stand where the messenger core shows localized strings.
        AlertDialog dialog = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle("Suggestions")
                .setMessage("Turn the suggestions off?")
                .setPositiveButton("Turn off", (d, which) -> {
                    if (callback != null) {
                        callback.run(false);
                    }
                })
                .setNegativeButton("Cancel", (d, which) -> {
                    if (callback != null) {
                        callback.run(true);
                    }
                })
                .create();
        fragment.showDialog(dialog);
    }
}
