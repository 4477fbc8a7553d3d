/*
 * Holds one relayed pair: the local client socket, the socket to the SOCKS proxy, a shared closed
 * flag and the time data last moved. Two pump calls, one per direction, share lastActivity, so
 * idle time counts from the last chunk in either direction. close tears down both sockets once and
 * unregisters the session from the bridge.
 */
package app.tor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One relayed connection: an accepted local client socket paired with a
 * socket to the SOCKS proxy.
 */
public final class BridgeSession {
    public final SocksBridge bridge;
    public final Socket turnSocket = new Socket();
    /**
     * Set once by close(); both pump loops stop when they see it.
     */
    public final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Nanosecond timestamp written by each pump after every forwarded chunk; the idle check in
     * pump compares against it.
     */
    public final AtomicLong lastActivity = new AtomicLong(System.nanoTime());
    public final Socket clientSocket;

    public BridgeSession(SocksBridge bridge, Socket clientSocket) {
        this.bridge = bridge;
        this.clientSocket = clientSocket;
    }

    public final void close() {
        // compareAndSet lets only the first caller, whether a pump or the bridge, close the
        // sockets and decrement sessionCount, so the count drops by exactly one per session.
        if (!closed.compareAndSet(false, true)) return;
        try {
            clientSocket.close();
        } catch (IOException | RuntimeException closeFailure) {
            // Best-effort close.
        }
        try {
            turnSocket.close();
        } catch (IOException | RuntimeException closeFailure) {
            // Best-effort close.
        }
        bridge.sessions.remove(this);
        bridge.sessionCount.decrementAndGet();
    }

    public final void pump(Socket fromSocket, Socket toSocket) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream input = fromSocket.getInputStream();
            OutputStream output = toSocket.getOutputStream();
            while (!closed.get()) {
                int read;
                try {
                    read = input.read(buffer);
                } catch (SocketTimeoutException idle) {
                    // A read timeout alone does not end the session: with the 120000 ms limit, a
                    // timeout after 30 s of silence loops back, while one after 120 s breaks out.
                    // Because the other pump also updates lastActivity, traffic the other way
                    // keeps this direction alive.
                    if ((System.nanoTime() - lastActivity.get()) / 1_000_000L
                            >= bridge.idleTimeoutMillis) break;
                    continue;
                }
                // The peer closed the stream.
                if (read < 0) break;
                output.write(buffer, 0, read);
                output.flush();
                lastActivity.set(System.nanoTime());
            }
        } catch (IOException | RuntimeException ignored) {
            // Client/network failure — the finally below tears the pair down.
        } finally {
            // Closing both sockets here also makes the opposite pump's blocked read fail, so that
            // pump exits too.
            close();
        }
    }

    public final void readFully(InputStream in, byte[] buffer, long deadlineNanos) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            // Each read gets the time left until the one shared deadline, so the whole handshake
            // is bounded rather than each read; remainingMillis throws SocketTimeoutException once
            // the time is spent.
            turnSocket.setSoTimeout(SocksBridge.remainingMillis(deadlineNanos));
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read < 0) throw new EOFException("SOCKS server closed during the handshake");
            offset += read;
        }
    }
}
