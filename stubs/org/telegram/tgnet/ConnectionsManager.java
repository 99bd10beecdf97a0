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
    // A network on which the data centres can't be reached directly (only a test's own call sets
    // it): there the state stays Connecting until a proxy is set.
    private static volatile boolean directPathBlocked;

    private final int currentAccount;
    private final Map<Integer, Request> requests = new HashMap<>();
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
        return directPathBlocked && proxySettings == null ? ConnectionStateConnecting : ConnectionStateConnected;
    }

    public boolean isConnected() {
        return getConnectionState() == ConnectionStateConnected;
    }

    public static void setDirectPathBlocked(boolean blocked) {
        directPathBlocked = blocked;
        postConnectionStates();
    }

    // Every account hears its new state, on the UI thread, as the core's connection events come.
    private static void postConnectionStates() {
        org.telegram.messenger.AndroidUtilities.runOnUIThread(() -> {
            for (int a = 0; a < org.telegram.messenger.UserConfig.MAX_ACCOUNT_COUNT; a++) {
                org.telegram.messenger.NotificationCenter.getInstance(a).postNotificationName(org.telegram.messenger.NotificationCenter.didUpdateConnectionState);
            }
        });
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
        boolean changed = directPathBlocked && (proxySettings != null) != enabled;
        proxySettings = enabled ? settings : null;
        if (changed) {
            postConnectionStates();
        }
    }

    public static int native_getConnectionState(int currentAccount) {
        return getInstance(currentAccount).getConnectionState();
    }

    public static int native_getCurrentPingTime(int currentAccount) {
        return getInstance(currentAccount).lastPingTime;
    }

    // The VLESS proxy engine is native code that is not here. Its stand-in serves the engine's
    // local side: a SOCKS5 listener on loopback per instance. Each CONNECT first dials the node
    // (refused when the node takes no TCP connection), but speaks no VLESS to it: the CONNECT is
    // taken to be for a Telegram data centre, and the stand-in answers as one would to MTProto's
    // first, unencrypted handshake step (req_pq_multi -> resPQ), closing on anything else.
    private static final java.util.Map<Integer, java.net.ServerSocket> vlessProxies = new java.util.HashMap<>();

    public static synchronized boolean native_startVlessProxy(int instance, String host, int port, String uuid, String sni,
                                                 String transport, String path, String hostHeader, String spkiPin) {
        native_stopVlessProxy(instance);
        if (host == null || host.isEmpty() || port <= 0 || uuid == null || uuid.isEmpty()) {
            return false;
        }
        try {
            vlessProxies.put(instance, startVlessLoopback(0, host, port));
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    // The engine's local side on a loopback port (0: any free one) for the node at host:nodePort,
    // served until it is closed. The app's optional ready-made core (the Tgxray stand-in) serves
    // its port the same way.
    public static java.net.ServerSocket startVlessLoopback(int port, String host, int nodePort) throws java.io.IOException {
        java.net.ServerSocket listener = new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        daemon("vless-" + listener.getLocalPort(), () -> {
            while (!listener.isClosed()) {
                try {
                    java.net.Socket client = listener.accept();
                    daemon("vless-conn", () -> serveSocks(client, host, nodePort));
                } catch (java.io.IOException e) {
                    return;
                }
            }
        });
        return listener;
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void serveSocks(java.net.Socket client, String host, int nodePort) {
        try (java.net.Socket socket = client) {
            java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
            java.io.OutputStream out = socket.getOutputStream();
            // Greeting: version 5 and the offered methods; only "no authentication" is taken.
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            out.write(new byte[]{5, 0});
            // CONNECT: version, command, reserved, then the address and the port.
            byte[] head = new byte[4];
            in.readFully(head);
            if (head[0] != 5 || head[1] != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            int addressLength = head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte();
            in.readFully(new byte[addressLength + 2]);
            try (java.net.Socket node = new java.net.Socket()) {
                node.connect(new java.net.InetSocketAddress(host, nodePort), 3000);
            } catch (java.io.IOException e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            // Abridged MTProto transport: 0xEF, then packets prefixed by their length in words.
            if (in.readUnsignedByte() != 0xEF) return;
            while (true) {
                int words = in.readUnsignedByte();
                if (words == 0x7F) {
                    words = in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16;
                }
                byte[] body = new byte[words * 4];
                in.readFully(body);
                byte[] answer = answerUnencrypted(body);
                if (answer == null) return;
                out.write(answer.length / 4);
                out.write(answer);
                out.flush();
            }
        } catch (java.io.IOException ignored) {
        }
    }

    // resPQ for a req_pq_multi: auth_key_id 0, a server msg_id, then the nonce echoed, a fresh
    // server nonce, pq as the product of two primes, and one key fingerprint. Null for anything else.
    private static byte[] answerUnencrypted(byte[] body) {
        java.nio.ByteBuffer request = java.nio.ByteBuffer.wrap(body).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        if (body.length < 40 || request.getLong(0) != 0 || request.getInt(20) != 0xBE7E8EF1) return null;
        java.security.SecureRandom random = new java.security.SecureRandom();
        byte[] serverNonce = new byte[16];
        random.nextBytes(serverNonce);
        byte[] pq = java.math.BigInteger.probablePrime(31, random).multiply(java.math.BigInteger.probablePrime(31, random)).toByteArray();
        java.nio.ByteBuffer answer = java.nio.ByteBuffer.allocate(84).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        answer.putLong(0).putLong((System.currentTimeMillis() / 1000) << 32 | 1).putInt(64);
        answer.putInt(0x05162463).put(body, 24, 16).put(serverNonce);
        answer.put((byte) 8).put(new byte[8 - pq.length]).put(pq).put(new byte[3]);
        answer.putInt(0x1cb5c415).putInt(1).putLong(random.nextLong());
        return answer.array();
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
