// Stand-in for the messenger core's ConnectionsManager: one per account, it hands each request to
// the messenger server stand-in (server/MessengerServer) on a network thread and calls back with
// the computed answer or a TL_error. The native transport and the VLESS proxy engine are not here:
// their calls are plain stand-ins (see README).
package org.telegram.tgnet;

import org.telegram.tgnet.server.MessengerServer;
import org.telegram.utils.proxy.ProxySettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionsManager {

    public final static int RequestFlagFailOnServerErrors = 2;

    public final static int ConnectionStateConnecting = 1;
    public final static int ConnectionStateWaitingForNetwork = 2;
    public final static int ConnectionStateConnected = 3;
    public final static int ConnectionStateConnectingToProxy = 4;
    public final static int ConnectionStateUpdating = 5;

    public final static int DEFAULT_DATACENTER_ID = Integer.MAX_VALUE;

    private static final int MAX_ACCOUNTS = 16;
    private static final ConnectionsManager[] instances = new ConnectionsManager[MAX_ACCOUNTS];
    private static final AtomicInteger lastRequestToken = new AtomicInteger(1);
    private static final AtomicInteger lastClassGuid = new AtomicInteger(1);
    private static final ExecutorService networkThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tgnet");
        t.setDaemon(true);
        return t;
    });

    // The server stand-in is reached without a proxy: the settings are only kept.
    private static ProxySettings proxySettings;

    private final int currentAccount;
    private final Map<Integer, Request> requests = new HashMap<>();
    private final int connectionState = ConnectionStateConnected;
    private volatile long pauseTime;
    private volatile int lastPingTime;

    private static class Request {
        int guid;
        volatile boolean cancelled;
    }

    public static ConnectionsManager getInstance(int num) {
        synchronized (instances) {
            ConnectionsManager localInstance = instances[num];
            if (localInstance == null) {
                instances[num] = localInstance = new ConnectionsManager(num);
            }
            return localInstance;
        }
    }

    public ConnectionsManager(int account) {
        currentAccount = account;
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock) {
        return sendRequest(object, completionBlock, 0);
    }

    public int sendRequest(TLObject object, RequestDelegate completionBlock, int flags) {
        return send(object, null, completionBlock);
    }

    public <T extends TLObject> int sendRequestTyped(TLMethod<T> object, Executor executor, RequestDelegateTyped<T> completionBlock, int flags) {
        return sendRequestTyped(object, executor, completionBlock, DEFAULT_DATACENTER_ID, flags);
    }

    public <T extends TLObject> int sendRequestTyped(TLMethod<T> object, Executor executor, RequestDelegateTyped<T> completionBlock) {
        return sendRequestTyped(object, executor, completionBlock, DEFAULT_DATACENTER_ID, 0);
    }

    @SuppressWarnings("unchecked")
    public <T extends TLObject> int sendRequestTyped(TLMethod<T> object, Executor executor, RequestDelegateTyped<T> completionBlock, int datacenterId, int flags) {
        return send(object, executor, (response, error) -> {
            T typed = null;
            if (response != null) {
                try {
                    typed = (T) response;
                } catch (ClassCastException e) {
                    typed = null;
                }
            }
            completionBlock.run(typed, error);
        });
    }

    private int send(TLObject object, Executor executor, RequestDelegate completionBlock) {
        final int token = lastRequestToken.getAndIncrement();
        final Request request = new Request();
        synchronized (requests) {
            requests.put(token, request);
        }
        networkThread.execute(() -> {
            if (request.cancelled) {
                return;
            }
            long start = System.currentTimeMillis();
            TLObject response = null;
            TLRPC.TL_error error = null;
            try {
                response = MessengerServer.getInstance().handle(currentAccount, object);
            } catch (MessengerServer.RpcException e) {
                error = e.toError();
            }
            lastPingTime = (int) (System.currentTimeMillis() - start);
            synchronized (requests) {
                requests.remove(token);
            }
            if (request.cancelled || completionBlock == null) {
                return;
            }
            final TLObject finalResponse = response;
            final TLRPC.TL_error finalError = error;
            if (executor != null) {
                executor.execute(() -> {
                    if (!request.cancelled) {
                        completionBlock.run(finalResponse, finalError);
                    }
                });
            } else {
                completionBlock.run(finalResponse, finalError);
            }
        });
        return token;
    }

    public void cancelRequest(int token, boolean notifyServer) {
        synchronized (requests) {
            Request request = requests.remove(token);
            if (request != null) {
                request.cancelled = true;
            }
        }
    }

    public void cancelRequestsForGuid(int guid) {
        synchronized (requests) {
            Iterator<Request> it = requests.values().iterator();
            while (it.hasNext()) {
                Request request = it.next();
                if (request.guid == guid) {
                    request.cancelled = true;
                    it.remove();
                }
            }
        }
    }

    public void bindRequestToGuid(int requestToken, int guid) {
        synchronized (requests) {
            Request request = requests.get(requestToken);
            if (request != null) {
                request.guid = guid;
            }
        }
    }

    public static int generateClassGuid() {
        return lastClassGuid.getAndIncrement();
    }

    public int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connectionState == ConnectionStateConnected || connectionState == ConnectionStateUpdating;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public void setAppPaused(boolean value, boolean byScreenState) {
        pauseTime = value ? System.currentTimeMillis() : 0;
    }

    public static void setProxySettings(boolean enabled, ProxySettings settings) {
        setProxySettings(enabled, settings, true);
    }

    public static void setProxySettings(boolean enabled, ProxySettings settings, boolean reconnect) {
        proxySettings = enabled ? settings : null;
    }

    public static int native_getConnectionState(int currentAccount) {
        return getInstance(currentAccount).connectionState;
    }

    public static int native_getCurrentPingTime(int currentAccount) {
        return getInstance(currentAccount).lastPingTime;
    }

    // The VLESS proxy engine is native code that is not here. Its stand-in only holds a loopback
    // listening port per instance while "running": it carries no traffic to the node.
    private static final java.util.Map<Integer, java.net.ServerSocket> vlessProxies = new java.util.HashMap<>();

    public static synchronized boolean native_startVlessProxy(int instance, String host, int port, String uuid, String sni,
                                                 String transport, String path, String hostHeader, String spkiPin) {
        native_stopVlessProxy(instance);
        if (host == null || host.isEmpty() || port <= 0 || uuid == null || uuid.isEmpty()) {
            return false;
        }
        try {
            vlessProxies.put(instance, new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()));
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static synchronized void native_stopVlessProxy(int instance) {
        java.net.ServerSocket socket = vlessProxies.remove(instance);
        if (socket != null) {
            try {
                socket.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    public static synchronized boolean native_isVlessProxyRunning(int instance) {
        return vlessProxies.containsKey(instance);
    }

    public static synchronized int native_getVlessProxyPort(int instance) {
        java.net.ServerSocket socket = vlessProxies.get(instance);
        return socket == null ? 0 : socket.getLocalPort();
    }

    public static int native_getVlessProxyUpstreamFailures(int instance) {
        return 0;
    }
}
