package app.tor;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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
public final class SocksBridge implements Closeable {
    public final int port;
    public final byte[] handshake;
    public final int connectTimeoutMillis;
    public final int idleTimeoutMillis;
    public static final Pattern hostPattern = Pattern.compile("");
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
        Thread accept = new Thread(new androidx.activity.o_2(10, bridge), "turn-bridge-accept");
        accept.setDaemon(true);
        accept.start();
        return bridge;
    }

    static {
        InetAddress address;
        try {
            address = InetAddress.getByAddress(new byte[]{});
        } catch (IOException loopback) {
            throw new IllegalStateException(loopback);
        }
        loopbackAddress = address;
    }

    @Override
    public final void close() {
        if (!closed.compareAndSet(false, true)) return;
        ServerSocket serverSocket = this.serverSocket;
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
