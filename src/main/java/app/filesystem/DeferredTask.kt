/*
 * Bundles several unrelated deferred actions into one Runnable. The action is chosen by taskKind,
 * and taskTarget and taskPayload are cast to the types that kind expects. Callers must pair each
 * kind with matching target and payload types, or the casts throw ClassCastException when run()
 * executes. The kinds cover finishing or failing a download call, releasing a guard after a task,
 * running a SOCKS session, and copying client data toward its target. They also close session
 * sockets, apply a typeface and resume a continuation. Any kind not listed takes the continuation
 * path.
 */
package app.filesystem

import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.view.View
import android.view.ViewGroup

import androidx.activity.e0_2
import androidx.activity.g_2
import androidx.fragment.app.d0_2

import app.download.PluginPathCall

import app.tor.HedgeProxyServer
import app.tor.PendingConnection
import app.tor.SocksSession

import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.evvoro.messenger.calls.IncomingCallPlugin

import app.concurrent.ResourceGuard

import io.matthewnelson.kmp.process.internal.JvmProcess

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

import app.text.TypefaceTarget

import org.apache.cordova.h0_2

import app.coroutines.PendingContinuation
import app.dispatch.ResumeDispatcher

import kotlin.jvm.internal.q_2

class DeferredTask(
    val taskKind: Int,
    val taskTarget: Any?,
    val taskPayload: Any?,
) : Runnable {
    override fun run() {
        when (taskKind) {
            // If a legacy implementation is present and the directory is DOCUMENTS or
            // EXTERNAL_STORAGE, the result's "path" is passed to the media scanner before the call
            // is resolved. All other cases resolve directly.
            0 -> {
                val request = this.taskTarget as PluginPathCall
                val result = this.taskPayload as JSObject
                if ((request.plugin as FilesystemPlugin).legacyImplementation != null) {
                    val str = request.directory as String?
                    if (
                        "DOCUMENTS" == str || "EXTERNAL_STORAGE" == str
                    ) {
                        MediaScannerConnection.scanFile(
                            (request.plugin as FilesystemPlugin).context,
                            arrayOf(result.getString("path")),
                            null,
                            null,
                        )
                    }
                }
                (request.call as PluginCall).resolve(result)
            }

            // Rejects the call with the exception's localized message after the prefix "Error
            // downloading file: ", and the exception itself is attached.
            1 -> {
                val request = this.taskTarget as PluginPathCall
                val error = this.taskPayload as Exception
                (request.call as PluginCall).reject(
                    "Error downloading file: " + error.localizedMessage, error
                )
            }

            2 -> {
                val activity = this.taskTarget as d0_2
                val dispatcher = this.taskPayload as e0_2
                activity.lifecycle.a(
                    g_2(
                        0, dispatcher, activity
                    )
                )
            }

            3 -> {
                val container = this.taskTarget as ViewGroup
                container.endViewTransition(
                    this.taskPayload as View?
                )
            }

            4 -> MockCordovaWebViewImpl.CapacitorEvalBridgeMode.a(
                this.taskTarget as MockCordovaWebViewImpl.CapacitorEvalBridgeMode,
                this.taskPayload as h0_2
            )

            // The guard is released in finally, so it is freed even when the task throws. The
            // exception still propagates out of run().
            5 -> {
                val guard = this.taskTarget as ResourceGuard
                val task = this.taskPayload as Runnable
                try {
                    task.run()
                } finally {
                    guard.release()
                }
            }

            6 -> {
                IncomingCallPlugin.runHeartbeatTick(this.taskTarget as q_2, this.taskPayload as IncomingCallPlugin)
            }

            7 -> {
                JvmProcess.a(
                    this.taskTarget as InputStream,
                    this.taskPayload as OutputStream
                )
            }

            // Runs one SOCKS session on the current thread. IOException and RuntimeException end
            // it without propagating. The finally block always shuts the session down and
            // decrements the server's counter, once per session whatever the outcome.
            8 -> {
                val server = this.taskTarget as HedgeProxyServer
                val client = this.taskPayload as Socket
                val counter = server.counter
                val session = SocksSession(server, client)
                try {
                    session.serveSocks()
                } catch (e: IOException) {
                    // session errors only end the session
                } catch (e: RuntimeException) {
                    // session errors only end the session
                } catch (t: InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the thread's owner can still see it.
                    Thread.currentThread().interrupt()
                } finally {
                    session.shutdown()
                    counter.decrementAndGet()
                }
            }

            9 -> {
                val session = this.taskTarget as SocksSession
                val input = this.taskPayload as InputStream

                // Copies client input in 16384-byte chunks.
                val buf = ByteArray(16384)

                try {
                    while (true) {
                        try {
                            val n = input.read(buf)
                            // A negative count means end of stream, and the session is marked
                            // aborted under the lock. If there is no target socket yet, a
                            // PendingConnection whose last argument is true is queued. Otherwise
                            // the output to the target is half-closed and a timeout is scheduled
                            // for it.
                            if (n < 0) {
                                val socket = synchronized(session.lock) {
                                    session.aborted = true
                                    session.targetSocket
                                }
                                if (socket == null) {
                                    session.pending.add(PendingConnection(null, null, null, 0, true))
                                } else {
                                    socket.shutdownOutput()
                                    session.scheduleTimeout(socket)
                                }
                                break
                            }

                            // until the target socket exists, data is kept as early data
                            val socket = synchronized(session.lock) {
                                session.targetSocket?.let { target -> return@synchronized target }
                                // Early data is capped at 65536 bytes. For example, with 60000
                                // bytes buffered, a read of 8000 gives 68000, which is over the
                                // cap, so an IOException goes to the catch below.
                                if (session.buffer.size() + n <= 65536) {
                                    session.buffer.write(buf, 0, n)
                                    return@synchronized null
                                }
                                throw IOException("too much early data")
                            } ?: continue

                            // Once a target exists, each chunk goes straight to it and is flushed
                            // at once.
                            val outputStream = socket.getOutputStream()
                            outputStream.write(buf, 0, n)
                            outputStream.flush()
                        } catch (e: IOException) {
                            // any I/O failure aborts the session and closes both sockets
                            val failedSocket = synchronized(session.lock) {
                                session.aborted = true
                                session.targetSocket
                            }
                            // Unlike the end-of-stream path, the terminal PendingConnection is
                            // queued here whether or not a target socket exists.
                            session.pending.add(PendingConnection(null, null, null, 0, true))
                            HedgeProxyServer.closeQuietly(failedSocket)
                            HedgeProxyServer.closeQuietly(session.clientSocket)
                            break
                        }
                    }
                } finally {
                    // ready counts down in finally, so anything waiting on it is released whether
                    // the loop ends by end of stream or by an error.
                    session.ready.countDown()
                }
            }

            // Closes the given socket and then the session's client socket. closeQuietly is used
            // for both.
            10 -> {
                val session = this.taskTarget as SocksSession
                val socket = this.taskPayload as Socket
                HedgeProxyServer.closeQuietly(socket)
                HedgeProxyServer.closeQuietly(session.clientSocket)
            }

            // Kind 11 applies the payload typeface to the target.
            11 ->
                (this.taskTarget as TypefaceTarget).applyTypeface(
                    this.taskPayload as Typeface
                )

            else ->
                (this.taskTarget as PendingContinuation).resumeOn(
                    this.taskPayload as ResumeDispatcher
                )
        }
    }
}
