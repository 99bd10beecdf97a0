// Stand-in for the messenger core's ProxyListActivity: the proxy settings screen. It shows the app's stable connection
// first (its switch, its cell with the route's status and the node in use), then the user's own proxies, which the
// stable connection blocks while it is on (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalsaLix.fork.ui.fragment.StableConnectionSettingsFragment;
import com.dalsaLix.fork.ui.view.StableConnectionProxyCell;
import com.dalsaLix.fork.ui.view.StableConnectionToggleView;
import com.dalsaLix.manager.connection.StableConnectionManager;
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController;
import com.dalsaLix.manager.connection.tunnel.TunnelNode;
import com.dalsaLix.model.proxy.StableConnectionUiState;
import com.dalsaLix.utils.helper.StableConnectionUiHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class ProxyListActivity extends BaseFragment {

    private Disposable uiStateDisposable;

    public ProxyListActivity() {
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Proxy", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StableConnectionToggleView toggle = new StableConnectionToggleView(context);
        toggle.setTitle(LocaleController.getString(R.string.stable_connection_item_title));
        toggle.setOnCheckedChangedAction(checked -> {
            StableConnectionManager.setUserEnabled(checked, "proxy_list");
            if (checked) {
                StableConnectionUiHelper.INSTANCE.showEnabledBulletin(this);
            }
        });
        toggle.setOnInfoClickAction(() -> presentFragment(new StableConnectionSettingsFragment()));
        page.column.addView(toggle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 64));
        StableConnectionProxyCell cell = new StableConnectionProxyCell(context);
        cell.setOnClickListener(v -> presentFragment(new StableConnectionSettingsFragment()));
        page.column.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        TextView nodeView = StandInScreen.addRow(page.column, "", null);
        SharedConfig.loadProxyList();
        for (SharedConfig.ProxyInfo proxy : SharedConfig.proxyList) {
            // Unlike the messenger core's proxy list, where a tap on a proxy makes it the current
            // proxy and applies its settings, a tap here never selects the proxy and only shows
            // the blocked-proxy bulletin while the stable connection is on.
            StandInScreen.addRow(page.column, proxy.settings.getAddress(), v -> {
                if (StableConnectionManager.isEnabled()) {
                    StableConnectionUiHelper.showOwnProxyBlockedBulletin(this, "proxy_list");
                }
            });
        }
        uiStateDisposable = StableConnectionManager.observeUiState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    toggle.setChecked(StableConnectionManager.isEnabled(), false);
                    toggle.setSubtitle(StableConnectionUiHelper.getStatusText(state));
                    cell.setStatus(state.getStatus(), false);
                    TunnelNode node = StableConnectionManager.isCarryingTelegram() ? TunnelConnectionController.INSTANCE.activeNode() : null;
                    nodeView.setText(node != null ? node.publicIdentity() : "");
                    nodeView.setVisibility(node != null ? View.VISIBLE : View.GONE);
                });
        fragmentView = page.root;
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        if (uiStateDisposable != null) {
            uiStateDisposable.dispose();
        }
        super.onFragmentDestroy();
    }
}
