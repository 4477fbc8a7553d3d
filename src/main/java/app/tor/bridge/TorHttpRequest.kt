/*
 * Takes a URL, method, headers and base64 body from a Capacitor plugin call, checks them against
 * RequestValidator and fixed size caps, and sends them through the OkHttp client that
 * TorHttpPlugin currently holds. The response status, headers and base64 body are resolved back
 * onto the same call. run wraps handle, so every checked failure of the request is thrown as
 * IllegalArgumentException and becomes one rejection there.
 */
package app.tor.bridge

import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import app.tor.RequestValidator
import app.tor.TorHttpRequest.Companion.MAX_ENCODED_REQUEST_BODY_BYTES
import app.tor.TorHttpRequest.Companion.MAX_HEADER_BYTES
import app.tor.TorHttpRequest.Companion.MAX_HEADER_COUNT
import app.tor.TorHttpRequest.Companion.MAX_REQUEST_BODY_BYTES
import app.tor.TorHttpRequest.Companion.MAX_RESPONSE_BODY_BYTES
import com.evvoro.messenger.tor.TorHttpPlugin
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Executes one bridged HTTP request over the shared Tor client, reading its inputs from [call]
 * and reporting the result through [call].
 */
internal class TorHttpRequest(
    private val call: PluginCall,
    private val scope: CoroutineScope,
) {
    /**
     * Any IllegalArgumentException, whether from the request caps below or from RequestValidator,
     * is rejected as bad_request. Any other throwable, such as a network failure or an oversized
     * response, is rejected as tor_http_error. A non-Exception throwable is wrapped in a
     * RuntimeException because reject takes an Exception.
     */
    fun run() {
        try {
            handle()
        } catch (error: IllegalArgumentException) {
            call.reject(error.message ?: "invalid request", "bad_request")
        } catch (error: Throwable) {
            call.reject(
                "Tor request failed",
                "tor_http_error",
                (error as? Exception) ?: RuntimeException(error.message ?: error.javaClass.simpleName, error),
            )
        }
    }

    private fun handle() {
        val rawUrl = call.getString("url")
        // The method is normalized before the URL is checked, and it defaults to GET when the key
        // is absent or null.
        val method = RequestValidator.normalizeMethod(call.getString("method", "GET") ?: "GET")
        val headers = call.getObject("headers")
        val bodyBase64 = call.getString("body")

        // This early reject returns instead of throwing, so it does not go through run's catch
        // blocks.
        if (rawUrl.isNullOrBlank()) {
            call.reject("missing url", "bad_request")
            return
        }
        val url = RequestValidator.validateUrl(rawUrl, setOf("https", "http"))

        // The input is validated before the client is looked up, so a malformed request is
        // reported as bad_request even when Tor is down.
        val client = TorHttpPlugin.ensureClient()
        if (client == null) {
            Log.w("PP-TorHttp", "[request] $method rejected: tor_not_ready")
            call.reject("Tor is not running", "tor_not_ready")
            return
        }

        val requestBuilder = Request.Builder().url(url)
        var contentType: String? = null
        if (headers != null) {
            // There are two caps: at most 32 headers, and at most 32768 characters of names plus
            // values. For example, headers of 2000 characters each pass for 16 (32000) and throw
            // on the 17th (34000).
            if (headers.length() > MAX_HEADER_COUNT) throw IllegalArgumentException("too many headers")
            var headerBytes = 0
            val names = headers.keys()
            while (names.hasNext()) {
                val name = names.next()
                val value = headers.optString(name, "")
                headerBytes += name.length + value.length
                if (headerBytes > MAX_HEADER_BYTES) throw IllegalArgumentException("headers too large")
                RequestValidator.validateHeader(name, value)
                // If content-type appears more than once, the last value wins, because header()
                // replaces any earlier value with the same name.
                if (name.equals("content-type", ignoreCase = true)) contentType = value
                requestBuilder.header(name, value)
            }
        }

        // GET and HEAD never carry a body, even if one was sent. Other methods get an empty body
        // when none is given, because OkHttp's method() rejects a null body for methods such as
        // POST.
        val body =
            if (bodyBase64 != null && method != "GET" && method != "HEAD") {
                // The encoded text is capped before decoding, the decoded bytes after.
                if (bodyBase64.length > MAX_ENCODED_REQUEST_BODY_BYTES) {
                    throw IllegalArgumentException("request body too large")
                }
                val bytes = try {
                    // A decode failure is rethrown with a specific message so that it still maps
                    // to bad_request.
                    Base64.decode(bodyBase64, Base64.NO_WRAP)
                } catch (error: IllegalArgumentException) {
                    throw IllegalArgumentException("request body must be base64")
                }
                // The decoded cap is 25165824 bytes. The 33554432 limit on the encoded text is 4/3
                // of that, so oversized text is refused without being decoded.
                if (bytes.size > MAX_REQUEST_BODY_BYTES) throw IllegalArgumentException("request body too large")
                // With no content-type header, or one that does not parse, the body has no media
                // type.
                bytes.toRequestBody(contentType?.toMediaTypeOrNull())
            } else {
                if (method == "GET" || method == "HEAD") null else "".toRequestBody(contentType?.toMediaTypeOrNull())
            }
        requestBuilder.method(method, body)

        // execute() blocks the current thread until the response arrives.
        val response = client.newCall(requestBuilder.build()).execute()
        // use closes the response even when a size check below throws.
        response.use { resp ->
            val responseHeaders = JSObject()
            // put overwrites by name, so for a repeated header only the last value survives.
            resp.headers.forEach { (name, value) -> responseHeaders.put(name, value) }
            val responseBody = resp.body
            // contentLength() is -1 when the length is unknown, so this only catches declared
            // lengths; the read loop enforces the cap for the rest.
            if ((responseBody?.contentLength() ?: 0L) > MAX_RESPONSE_BODY_BYTES) {
                throw IOException("response body too large")
            }
            val bytes = responseBody?.byteStream()?.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The check runs before writing, so the buffer never passes the cap. For
                    // example, 10 bytes short of the cap plus a full 64 KiB read throws.
                    if (output.size().toLong() + read > MAX_RESPONSE_BODY_BYTES) {
                        throw IOException("response body too large")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            if (bytes.size > MAX_RESPONSE_BODY_BYTES) throw IOException("response body too large")
            val out = JSObject()
            out.put("status", resp.code)
            out.put("headers", responseHeaders)
            out.put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
            call.resolve(out)
        }
    }
}
