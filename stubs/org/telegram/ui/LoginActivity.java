// Stand-in for the messenger core's LoginActivity: the sign-in screen shown while the account is signed out (a sign-in
// service is not rebuilt): a country and a phone number; Next signs in as the messenger server stand-in's own user when the
// number is its phone. It calls the stable connection's login hooks as the core does, and raises its sign-in bridge first
// where the manager says that Telegram can't be reached directly (see README).
package org.telegram.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.manager.connection.StableConnectionManager;
import com.dalsaLix.utils.helper.AuthHelper;

import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class LoginActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private EditText countryField;
    private EditText phoneField;
    private TextView statusView;
    private String pendingPhone;

    public LoginActivity() {
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Your phone number", false);
        StandInScreen.Page page = new StandInScreen.Page(context);
        countryField = addField(page, "Country (ISO code)", InputType.TYPE_CLASS_TEXT);
        phoneField = addField(page, "Phone number", InputType.TYPE_CLASS_PHONE);
        countryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                StableConnectionManager.onLoginCountryChanged(currentAccount, country(), phone());
            }
        });
        StandInScreen.addRow(page.column, "Next", v -> onNext());
        statusView = StandInScreen.addRow(page.column, "", null);
        fragmentView = page.root;
        StableConnectionManager.onLoginPhoneViewShown(currentAccount, country(), phone());
        return fragmentView;
    }

    private EditText addField(StandInScreen.Page page, String hint, int inputType) {
        EditText field = new EditText(page.root.getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        page.column.addView(field, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return field;
    }

    private String country() {
        String text = countryField.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    private String phone() {
        String text = phoneField.getText().toString().replaceAll("\\D", "");
        return text.isEmpty() ? null : text;
    }

    /** Next: the code request goes out through the sign-in bridge where Telegram is not through directly. */
    private void onNext() {
        String phone = phone();
        if (phone == null) {
            statusView.setText("Enter your phone number");
            return;
        }
        if (StableConnectionManager.canOfferAuthBridge() && StableConnectionManager.isAuthBridgeNeeded()) {
            statusView.setText("Connecting…");
            StableConnectionManager.raiseAuthBridge(port -> sendCode(phone));
        } else {
            sendCode(phone);
        }
    }

    /** The code screen: the sign-in goes on once the connection is up, through the bridge or directly. */
    private void sendCode(String phone) {
        StableConnectionManager.onLoginStateShown(currentAccount, phone);
        if (getConnectionsManager().getConnectionState() != ConnectionsManager.ConnectionStateConnected) {
            statusView.setText("Waiting for network…");
            if (pendingPhone == null) {
                getNotificationCenter().addObserver(this, NotificationCenter.didUpdateConnectionState);
            }
            pendingPhone = phone;
            return;
        }
        if (!getUserConfig().signIn(phone)) {
            statusView.setText("PHONE_NUMBER_INVALID");
            return;
        }
        StableConnectionManager.clearLoginOverride();
        // The new account's settings, and its synced copy, load anew; its backend session too.
        ForkControllerExtKt.forkController(currentAccount).onUserChanged();
        if (LaunchActivity.instance != null) {
            AuthHelper.checkAuth(LaunchActivity.instance, false);
        }
        presentFragment(new MainTabsActivity(), true);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.didUpdateConnectionState && pendingPhone != null
                && getConnectionsManager().getConnectionState() == ConnectionsManager.ConnectionStateConnected) {
            String phone = pendingPhone;
            pendingPhone = null;
            getNotificationCenter().removeObserver(this, NotificationCenter.didUpdateConnectionState);
            sendCode(phone);
        }
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.didUpdateConnectionState);
        super.onFragmentDestroy();
    }
}
