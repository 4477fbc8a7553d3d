package app.tor;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Accepts local connections and relays each one through a SOCKS5 CONNECT
 * to the TURN host, which is sent as a host name (ATYP=3).
 */
public final class SocksBridge implements Closeable, Runnable {
    public final int port;
    public final byte[] handshake;
    public final int connectTimeoutMillis;
    public final int idleTimeoutMillis;
    public static final Pattern hostPattern = Pattern.compile("^[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?$");
    public static final InetAddress loopbackAddress;
    public final ServerSocket serverSocket;
    public final ConcurrentHashMap.KeySetView<BridgeSession, Boolean> sessions = ConcurrentHashMap.newKeySet();
    public final AtomicInteger sessionCount = new AtomicInteger();
    public final AtomicBoolean closed = new AtomicBoolean();

    public SocksBridge(ServerSocket serverSocket, int port, byte[] handshake) {
        this.serverSocket = serverSocket;
        this.port = port;
        this.handshake = handshake;
        connectTimeoutMillis = 15_000;
        idleTimeoutMillis = 2 * 60_000;
    }

    /** Milliseconds left until the deadline; throws once it has passed. */
    public static int remainingMillis(long deadlineNanos) throws SocketTimeoutException {
        long left = (deadlineNanos - System.nanoTime()) / 1_000_000L;
        if (left <= 0L) throw new SocketTimeoutException("SOCKS handshake took too long");
        return (int) Math.min(Integer.MAX_VALUE, left);
    }

    public static SocksBridge start(int torSocksPort) throws IOException {
        if (torSocksPort < 1 || torSocksPort > 65_535)
            throw new IllegalArgumentException("invalid SOCKS port");
        if (!hostPattern.matcher("turn.relay.example").matches())
            throw new IllegalArgumentException("invalid TURN host name");
        byte[] name = "turn.relay.example".getBytes(StandardCharsets.US_ASCII);
        int port = 3478;
        byte[] request = new byte[7 + name.length];
        request[0] = 5; // SOCKS protocol version
        request[1] = 1; // SOCKS CONNECT command
        request[2] = 0; // reserved byte
        request[3] = 3; // destination host is a hostname
        request[4] = (byte) name.length;
        System.arraycopy(name, 0, request, 5, name.length);
        // destination port, big-endian
        request[5 + name.length] = (byte) (port >>> 8);
        request[6 + name.length] = (byte) port;
        ServerSocket server = new ServerSocket();
        try {
            server.bind(new InetSocketAddress(loopbackAddress, 0), 50);
        } catch (IOException | RuntimeException bindFailure) {
            server.close();
            throw bindFailure;
        }
        SocksBridge bridge = new SocksBridge(server, torSocksPort, request);
        Thread accept = new Thread(bridge, "turn-bridge-accept");
        accept.setDaemon(true);
        accept.start();
        return bridge;
    }

    static {
        InetAddress address;
        try {
            address = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (IOException loopback) {
            throw new IllegalStateException(loopback);
        }
        loopbackAddress = address;
    }

    /** Accept loop: each local client becomes a session relayed through the SOCKS proxy. */
    @Override
    public final void run() {
        int bridgeFailures = 0;
        while (!closed.get()) {
            try {
                Socket client = serverSocket.accept();
                // At most 16 sessions run at once. Extra clients are closed at once, and
                // any error from closing is ignored.
                if (sessionCount.incrementAndGet() > 16) {
                    sessionCount.decrementAndGet();
                    try {
                        client.close();
                    } catch (IOException | RuntimeException ignored) {
                    }
                } else {
                    BridgeSession session = new BridgeSession(this, client);
                    sessions.add(session);
                    // closed is checked again after the session is registered, so a
                    // session added while the bridge is closing is closed instead of
                    // starting a thread.
                    if (closed.get()) {
                        session.close();
                    } else {
                        // Each session gets its own daemon thread, so these threads do not
                        // keep the JVM running. If the thread cannot start, the session is
                        // closed.
                        Thread thread = new Thread(new ConnectTask(session, 0), "turn-bridge-link");
                        thread.setDaemon(true);
                        try {
                            thread.start();
                        } catch (RuntimeException | OutOfMemoryError ignored) {
                            session.close();
                        }
                    }
                }
                bridgeFailures = 0;
            } catch (IOException e) {
                if (!closed.get()) {
                    bridgeFailures++;
                    // Unlike the hedge proxy loop, an interrupt during the pause closes
                    // the whole bridge right away, and after 25 consecutive failures the
                    // bridge is closed rather than only marked stopped.
                    if (bridgeFailures < 25) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            close();
                            return;
                        }
                    } else {
                        close();
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public final void close() {
        if (!closed.compareAndSet(false, true)) return;
        try {
            serverSocket.close();
        } catch (IOException | RuntimeException e) {
            // Best-effort close.
        }
        for (BridgeSession session : sessions) {
            session.close();
        }
    }
}
