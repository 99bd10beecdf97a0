// Stand-in for the messenger core's VoIPService, the running call. The call engine (its media and relays) is a device
// engine that this build does not rebuild: a started call connects its transport the way the engine would, through the
// stable connection's tunnel (a SOCKS5 handshake on its loopback port) when Telegram rides it, else directly where the
// connection is up; no sound is carried. It tells the stable connection of the call's start, failure, end, and of a call
// that goes outside the tunnel (see README).
package org.telegram.messenger.voip;

import com.dalsaLix.manager.connection.StableConnectionManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.ConnectionsManager;

public class VoIPService {

    /** The call library's version, as the engine reports it. */
    public static final String LIBRARY_VERSION = "2.4.4";

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_ESTABLISHED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_ENDED = 11;

    public interface StateListener {
        void onStateChanged(int state, String error);
    }

    private static VoIPService sharedInstance;

    private final int account;
    private final long callerId;
    private volatile int state = STATE_CONNECTING;
    private String lastError;
    private StateListener listener;

    private VoIPService(int account, long callerId) {
        this.account = account;
        this.callerId = callerId;
    }

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    /** The call to a peer (a user, or a chat's voice chat as -chat id) that the app started; one call at a time. */
    public static void start(int account, long peerId) {
        if (sharedInstance != null) {
            return;
        }
        VoIPService service = new VoIPService(account, peerId);
        sharedInstance = service;
        StableConnectionManager.setCallInProgress(true);
        new Thread(service::connect, "VoIPService").start();
    }

    /** The engine's transport: through the tunnel's SOCKS5 port where Telegram rides it, else direct. */
    private void connect() {
        String error = null;
        int port = StableConnectionManager.callProxyPort();
        if (port > 0) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(StableConnectionManager.loopbackAddress(), port), 5000);
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                out.write(new byte[]{5, 1, 0});
                out.flush();
                InputStream in = socket.getInputStream();
                if (in.read() != 5 || in.read() != 0) {
                    error = "ERROR_PROXY";
                }
            } catch (Exception e) {
                error = "ERROR_PROXY";
            }
        } else {
            if (StableConnectionManager.isCarryingTelegram()) {
                StableConnectionManager.onCallOutsideTunnel(LIBRARY_VERSION, "no_tunnel_port");
            }
            if (ConnectionsManager.getInstance(account).getConnectionState() != ConnectionsManager.ConnectionStateConnected) {
                error = "ERROR_NETWORK";
            }
        }
        String finalError = error;
        AndroidUtilities.runOnUIThread(() -> {
            if (sharedInstance != this) {
                return;
            }
            if (finalError == null) {
                setState(STATE_ESTABLISHED, null);
            } else {
                StableConnectionManager.onCallFailed(LIBRARY_VERSION, finalError, false);
                setState(STATE_FAILED, finalError);
                hangUp();
            }
        });
    }

    private void setState(int state, String error) {
        this.state = state;
        this.lastError = error;
        if (listener != null) {
            listener.onStateChanged(state, error);
        }
    }

    /** Ends the call; the tunnel it held is released. */
    public void hangUp() {
        if (sharedInstance != this) {
            return;
        }
        sharedInstance = null;
        if (state != STATE_FAILED) {
            setState(STATE_ENDED, null);
        }
        StableConnectionManager.setCallInProgress(false);
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onStateChanged(state, lastError);
        }
    }

    public int getCallState() {
        return state;
    }

    public int getAccount() {
        return account;
    }

    public long getCallerId() {
        return callerId;
    }
}
