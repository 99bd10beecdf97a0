// Stand-in for the messenger core's PasscodeView: the lock screen of a section that the app guards with a passcode (the archive, the cloud, one dialog): a code field checked against the section's PasscodeSettings (salted SHA-256 of the code). A section without a passcode yet asks for a new one twice and stores it, as the core's passcode setup does (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.fork.enums.PasscodeSectionType;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.manager.PasscodesManager;
import com.dalsaLix.fork.model.settings.passcodes.PasscodeSettings;
import com.dalsaLix.fork.model.settings.passcodes.PasscodesSettings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class PasscodeView extends FrameLayout {

    public interface PasscodeViewDelegate {
        void didAcceptedPassword(PasscodeView view);
    }

    private final PasscodeSectionType sectionType;
    private final long dialogId;
    private final PasscodesManager passcodesManager;
    private final TextView titleView;
    private final EditText codeField;
    private PasscodeViewDelegate delegate;
    /** While a new passcode is being set: the first entry, waiting for its repeat. */
    private String newCode;

    public PasscodeView(Context context, PasscodeSectionType sectionType, BaseFragment fragment, long dialogId) {
        super(context);
        this.sectionType = sectionType;
        this.dialogId = dialogId;
        passcodesManager = ForkControllerExtKt.forkController(fragment.getCurrentAccount()).getPasscodesManager();
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        column.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        codeField = new EditText(context);
        codeField.setGravity(Gravity.CENTER);
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeField.setOnEditorActionListener((v, actionId, event) -> {
            onCodeEntered(codeField.getText().toString());
            return true;
        });
        column.addView(codeField, LayoutHelper.createLinear(200, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0));
        addView(column, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setDelegate(PasscodeViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Both flags are ignored here: no biometric prompt is offered and nothing animates in, unlike
     * the core's PasscodeView, which can ask for a fingerprint when fingerprint is true.
     */
    public void onShow(boolean fingerprint, boolean animated) {
        newCode = null;
        codeField.setText("");
        titleView.setText(settings().isActivated() ? "Enter your passcode" : "Set a passcode");
    }

    public void onResume() {
        codeField.requestFocus();
    }

    public void onPause() {
        AndroidUtilities.hideKeyboard(codeField);
    }

    /** The section's passcode settings (a dialog's, or the archive's or the cloud's). */
    private PasscodeSettings settings() {
        PasscodesSettings all = passcodesManager.getSettings();
        if (sectionType == PasscodeSectionType.DIALOG) {
            PasscodeSettings dialog = all.getDialogPasscode(dialogId);
            return dialog != null ? dialog : PasscodeSettings.newInstance();
        }
        return sectionType == PasscodeSectionType.ARCHIVE ? all.getArchivePasscode() : all.getCloudPasscode();
    }

    private void save(PasscodeSettings value) {
        PasscodesSettings all = passcodesManager.getSettings();
        passcodesManager.setSettings(sectionType == PasscodeSectionType.DIALOG ? all.setDialogPasscode(dialogId, value)
                : sectionType == PasscodeSectionType.ARCHIVE ? all.setArchivePasscode(value) : all.setCloudPasscode(value), false);
    }

    /** The Done key: sets a new passcode (entered twice) or checks the section's one. */
    public void onCodeEntered(String code) {
        // The input is taken only through the Done key of one text field; the core's view offers
        // its own keypad and dot display.
        codeField.setText("");
        PasscodeSettings current = settings();
        if (!current.isActivated()) {
            if (code.isEmpty()) {
                return;
            }
            if (newCode == null) {
                newCode = code;
                titleView.setText("Re-enter your passcode");
            } else if (newCode.equals(code)) {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                save(current.activatePasscode(salt, hash(code, salt)).setWrongTries(0).setLocked(false));
                accept();
            } else {
                newCode = null;
                titleView.setText("Set a passcode");
                AndroidUtilities.shakeViewSpring(codeField, 5);
            }
        } else if (current.getHash().equals(hash(code, current.getSaltBytes()))) {
            save(current.setWrongTries(0).setLocked(false).setLastAcceptedTime((int) (System.currentTimeMillis() / 1000)));
            accept();
        } else {
            save(current.setWrongTries(current.getWrongTries() + 1));
            AndroidUtilities.shakeViewSpring(codeField, 5);
        }
    }

    private void accept() {
        if (delegate != null) {
            delegate.didAcceptedPassword(this);
        }
    }

    /** Hex of SHA-256 over salt, code and salt again. */
    static String hash(String code, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(code.getBytes(StandardCharsets.UTF_8));
            digest.update(salt);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
