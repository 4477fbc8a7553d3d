/*
 * Drives one session on two threads. Mode 0 connects to the local SOCKS proxy, sends the
 * no-authentication greeting and the bridge's prepared CONNECT request, and drains the reply. It
 * then starts a mode 1 task for the proxy-to-client direction and pumps client-to-proxy itself.
 * Any handshake failure closes the session.
 */
package app.tor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs the SOCKS handshake and the client-to-proxy pump of a session (mode 0),
 * or pumps the proxy-to-client direction (any other mode).
 */
public final class ConnectTask implements Runnable {
    public final int mode;
    public final BridgeSession session;

    public ConnectTask(BridgeSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Socket clientSocket = session.clientSocket;
                SocksBridge bridge = session.bridge;
                Socket turnSocket = session.turnSocket;
                try {
                    // One deadline covers the connect and every handshake read; with the 15000 ms
                    // setting it lies 15000000000 ns ahead.
                    long deadline = System.nanoTime() + bridge.connectTimeoutMillis * 1_000_000L;
                    turnSocket.setTcpNoDelay(true);
                    clientSocket.setTcpNoDelay(true);
                    turnSocket.connect(
                            new InetSocketAddress(SocksBridge.loopbackAddress, bridge.port),
                            SocksBridge.remainingMillis(deadline));
                    InputStream in = turnSocket.getInputStream();
                    OutputStream out = turnSocket.getOutputStream();
                    // SOCKS5 greeting: version 5, one method offered, method 0 (no
                    // authentication).
                    out.write(new byte[]{5, 1, 0});
                    out.flush();
                    byte[] reply = new byte[2];
                    session.readFully(in, reply, deadline);
                    // The proxy must answer version 5 and pick method 0; any other answer,
                    // including 0xFF for no acceptable method, aborts.
                    if (reply[0] != 5 || reply[1] != 0) {
                        throw new IOException("SOCKS method refused");
                    }
                    out.write(bridge.handshake);
                    out.flush();
                    byte[] head = new byte[4];
                    session.readFully(in, head, deadline);
                    // head holds VER, REP, RSV and ATYP; a REP of 0 means the CONNECT succeeded.
                    if (head[0] != 5 || head[1] != 0) {
                        throw new IOException("SOCKS CONNECT refused");
                    }
                    // Drain BND.ADDR + BND.PORT so the first TURN protocol byte
                    // is not interpreted as part of the SOCKS reply.
                    int rest;
                    byte addressType = head[3];
                    // Bytes left by address type: IPv4 is 4 address plus 2 port bytes, giving 6;
                    // IPv6 is 16 plus 2, giving 18; a domain name is its length plus 2, so a
                    // 20-byte name leaves 22.
                    if (addressType == 1) {
                        rest = 6;
                    } else if (addressType == 4) {
                        rest = 18;
                    } else if (addressType == 3) {
                        byte[] length = new byte[1];
                        session.readFully(in, length, deadline);
                        // & 0xff reads the length as unsigned, so names of 128 to 255 bytes do not
                        // give a negative count.
                        rest = 2 + (length[0] & 0xff);
                    } else {
                        throw new IOException("bad SOCKS reply");
                    }
                    session.readFully(in, new byte[rest], deadline);
                    // close() may have raced this worker; do not start the relay then.
                    if (session.closed.get()) {
                        return;
                    }
                    // The handshake used deadline-based timeouts; the relay switches both sockets
                    // to the idle timeout so pump's idle check runs periodically.
                    turnSocket.setSoTimeout(bridge.idleTimeoutMillis);
                    clientSocket.setSoTimeout(bridge.idleTimeoutMillis);
                    // Reset so the time spent on the handshake is not counted as idle time.
                    session.lastActivity.set(System.nanoTime());
                    Thread upstream = new Thread(new ConnectTask(session, 1), "turn-bridge-pump");
                    upstream.setDaemon(true);
                    upstream.start();
                    // This thread becomes the client-to-proxy pump; when either pump ends, its
                    // close() stops the other.
                    session.pump(clientSocket, turnSocket);
                    return;
                } catch (IOException error) {
                    session.close();
                    return;
                } catch (RuntimeException | OutOfMemoryError error) {
                    session.close();
                    return;
                }
            default:
                // The mode 1 task created above runs here, pumping from the proxy back to the
                // client.
                session.pump(session.turnSocket, session.clientSocket);
                return;
        }
    }
}
