/*
 * Carries out one plugin `request` call as a blocking HTTP exchange over the Tor-routed client
 * from TorHttpPlugin.ensureClient. run() wraps perform(), which checks the URL, headers and base64
 * body against the companion caps and builds the OkHttp request. It then reads the response into
 * memory under a hard byte cap and resolves with status, headers and base64 body.
 */
package app.tor

import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.evvoro.messenger.tor.TorHttpPlugin
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** One `request` call: validates, performs over the running Tor client, resolves/rejects. */
internal class TorHttpRequest(
    private val call: PluginCall,
) {
    /**
     * IllegalArgumentException, thrown by the size and base64 checks below, maps to bad_request;
     * every other throwable, including network IOExceptions, maps to tor_http_error.
     */
    fun run() {
        try {
            perform()
        } catch (e: IllegalArgumentException) {
            call.reject(e.message ?: "invalid request", "bad_request")
        } catch (e: Throwable) {
            // reject needs an Exception, so Errors are wrapped with the original kept as cause.
            call.reject(
                "Tor request failed",
                "tor_http_error",
                if (e is Exception) e else RuntimeException(e.message ?: e.javaClass.simpleName, e),
            )
        }
    }

    private fun perform() {
        val urlStr = call.getString("url")
        val method = RequestValidator.normalizeMethod(call.getString("method", "GET") ?: "GET")
        val headers = call.getObject("headers")
        val bodyB64 = call.getString("body")

        if (urlStr.isNullOrBlank()) {
            call.reject("missing url", "bad_request")
            return
        }
        val safeUrl = RequestValidator.validateUrl(urlStr, setOf("https", "http"))

        // Checked after URL validation, so a malformed request reports bad_request even while Tor
        // is down.
        val client = TorHttpPlugin.ensureClient() ?: run {
            Log.w(TAG, "[request] $method rejected: tor_not_ready")
            call.reject("Tor is not running", "tor_not_ready")
            return
        }

        // --- build request (size-capped, validated headers) -----
        val rb = Request.Builder().url(safeUrl)
        var contentType: String? = null
        if (headers != null) {
            // The byte cap actually sums name and value string lengths and fails once the running
            // total passes 32768.
            if (headers.length() > MAX_HEADER_COUNT) throw IllegalArgumentException("too many headers")
            var totalHeaderBytes = 0
            val keys = headers.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                val value = headers.optString(name, "")
                totalHeaderBytes += name.length + value.length
                if (totalHeaderBytes > MAX_HEADER_BYTES) throw IllegalArgumentException("headers too large")
                RequestValidator.validateHeader(name, value)
                // If several keys differ only in case, the last one iterated sets the media type.
                if (name.equals("content-type", ignoreCase = true)) contentType = value
                rb.header(name, value)
            }
        }
        val mediaType = contentType?.toMediaTypeOrNull()
        val body: RequestBody? = when {
            // A body given with GET or HEAD is silently dropped. The encoded cap is checked before
            // decoding: 32 MiB of base64 decodes to at most 24 MiB, which is the decoded cap.
            bodyB64 != null && method != "GET" && method != "HEAD" -> {
                if (bodyB64.length > MAX_ENCODED_REQUEST_BODY_BYTES) {
                    throw IllegalArgumentException("request body too large")
                }
                val bytes = try { Base64.decode(bodyB64, Base64.NO_WRAP) } catch (_: IllegalArgumentException) {
                    throw IllegalArgumentException("request body must be base64")
                }
                if (bytes.size > MAX_REQUEST_BODY_BYTES) throw IllegalArgumentException("request body too large")
                bytes.toRequestBody(mediaType)
            }
            // OkHttp rejects a null body for methods such as POST, so the last branch sends an
            // empty one.
            method == "GET" || method == "HEAD" -> null
            else -> "".toRequestBody(mediaType) // other methods with empty body
        }
        rb.method(method, body)

        // --- perform (synchronous) --------------
        client.newCall(rb.build()).execute().use { resp ->
            val outHeaders = JSObject()
            // Repeated header names overwrite each other, keeping only the last value. Non-2xx
            // statuses still resolve normally.
            for ((name, value) in resp.headers) outHeaders.put(name, value)

            // Bounded streaming read (cap MAX_RESPONSE_BODY_BYTES). Content-Length
            // pre-check is advisory only; the read loop is authoritative.
            val rawBody = resp.body
            // contentLength() is -1 when unknown, which passes here and leaves the limit to the
            // read loop.
            if ((rawBody?.contentLength() ?: 0L) > MAX_RESPONSE_BODY_BYTES) {
                throw java.io.IOException("response body too large")
            }
            val bytes = rawBody?.byteStream()?.use { stream ->
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    // Checked before writing, so the buffer never exceeds the cap; for example,
                    // when holding 25165800 bytes, a further 64-byte read fails.
                    if (out.size() + n > MAX_RESPONSE_BODY_BYTES) throw java.io.IOException("response body too large")
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            } ?: ByteArray(0)
            if (bytes.size > MAX_RESPONSE_BODY_BYTES) throw java.io.IOException("response body too large")

            val resOut = JSObject()
            resOut.put("status", resp.code)
            resOut.put("headers", outHeaders)
            resOut.put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
            call.resolve(resOut)
        }
    }

    internal companion object {
        const val TAG = "PP-TorHttp"
        const val MAX_HEADER_COUNT = 32
        const val MAX_HEADER_BYTES = 32768
        const val MAX_ENCODED_REQUEST_BODY_BYTES = 33554432
        const val MAX_REQUEST_BODY_BYTES = 25165824
        const val MAX_RESPONSE_BODY_BYTES = 25165824
    }
}
