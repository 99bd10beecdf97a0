// Stand-in for the messenger core's TwoStepVerificationActivity: asks for the account's cloud password and hands its check (TLRPC.InputCheckPasswordSRP) to the delegate; the check is a plain hash of the server's nonce and the password, which the server stand-in verifies (see README).
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class TwoStepVerificationActivity extends BaseFragment {

    public interface TwoStepVerificationActivityDelegate {
        void didEnterPassword(TLRPC.InputCheckPasswordSRP password);
    }

    private TL_account.Password currentPassword;
    private TwoStepVerificationActivityDelegate delegate;
    private EditText passwordField;
    private AlertDialog progressDialog;

    public TwoStepVerificationActivity() {
        super();
    }

    /** type 1: the entered password is only handed to the delegate (the caller sends the request). */
    public void setDelegate(int type, TwoStepVerificationActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPassword(TLObject password) {
        currentPassword = (TL_account.Password) password;
    }

    public void setCurrentPasswordInfo(byte[] hash, TL_account.Password password) {
        currentPassword = password;
    }

    /** Readies the screen's state, then runs whenDone. */
    public void preload(Runnable whenDone) {
        if (whenDone != null) {
            whenDone.run();
        }
    }

    /** Prepares the password state's algorithm; this stand-in's check needs nothing more. */
    public static void initPasswordNewAlgo(TL_account.Password password) {
    }

    /** The check for the password in the field, against the current password state. */
    public TLRPC.InputCheckPasswordSRP getNewSrpPassword() {
        String password = passwordField != null ? passwordField.getText().toString() : "";
        return checkFor(password);
    }

    private TLRPC.InputCheckPasswordSRP checkFor(String password) {
        if (currentPassword == null || !currentPassword.has_password) {
            return new TLRPC.TL_inputCheckPasswordEmpty();
        }
        TLRPC.TL_inputCheckPasswordSRP check = new TLRPC.TL_inputCheckPasswordSRP();
        check.srp_id = currentPassword.srp_id;
        check.A = new byte[0];
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (currentPassword.srp_B != null) {
                digest.update(currentPassword.srp_B);
            }
            check.M1 = digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            check.M1 = new byte[0];
        }
        return check;
    }

    public void needHideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Two-Step Verification", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        if (currentPassword != null && currentPassword.hint != null && !currentPassword.hint.isEmpty()) {
            StandInScreen.addRow(page.column, "Hint: " + currentPassword.hint, null);
        }
        passwordField = new EditText(context);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        page.column.addView(passwordField);
        StandInScreen.addRow(page.column, "Next", v -> {
            if (delegate == null || passwordField.length() == 0) {
                return;
            }
            progressDialog = new AlertDialog(context, AlertDialog.ALERT_TYPE_SPINNER);
            showDialog(progressDialog);
            delegate.didEnterPassword(checkFor(passwordField.getText().toString()));
        });
        fragmentView = page.root;
        return fragmentView;
    }
}
