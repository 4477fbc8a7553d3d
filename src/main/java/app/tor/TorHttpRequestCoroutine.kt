/*
 * Carries out one HTTP request from a plugin call over the Tor HTTP client and resolves with the
 * status, the headers and a base64 body. Input is checked in this order: URL, client readiness,
 * headers, then body. Request size-limit and validation errors reject with bad_request, and any
 * other failure, an oversized response among them, rejects with tor_http_error.
 */
package app.tor

import android.util.Base64
import android.util.Log
import app.tor.TorHttpRequest.Companion.MAX_ENCODED_REQUEST_BODY_BYTES
import app.tor.TorHttpRequest.Companion.MAX_HEADER_BYTES
import app.tor.TorHttpRequest.Companion.MAX_HEADER_COUNT
import app.tor.TorHttpRequest.Companion.MAX_REQUEST_BODY_BYTES
import app.tor.TorHttpRequest.Companion.MAX_RESPONSE_BODY_BYTES
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.evvoro.messenger.tor.TorHttpPlugin
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TorHttpRequestCoroutine(
    private val scope: CoroutineScope,
    private val call: PluginCall,
) {
    suspend fun run() {
        try {
            val urlStr = call.getString("url")
            // A missing or null method defaults to GET before normalisation.
            val methodStr = RequestValidator.normalizeMethod(call.getString("method", "GET") ?: "GET")
            val headersObj = call.getObject("headers")
            val body = call.getString("body")

            if (urlStr.isNullOrBlank()) {
                call.reject("missing url", "bad_request")
                return
            }

            // Only https and http schemes are passed to the validator.
            val url = RequestValidator.validateUrl(urlStr, setOf("https", "http"))
            // A null client means Tor is not up, so the call is rejected before any header or body
            // work.
            val client = TorHttpPlugin.ensureClient()
            if (client == null) {
                Log.w("PP-TorHttp", "[request] $methodStr rejected: tor_not_ready")
                call.reject("Tor is not running", "tor_not_ready")
                return
            }

            val builder = Request.Builder()
                .url(url)

            var contentTypeStr: String? = null
            headersObj?.let { headers ->
                if (headers.length() > MAX_HEADER_COUNT) throw IllegalArgumentException("too many headers")
                var headerBytes = 0
                val it = headers.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    val value = headers.optString(key, "")
                    headerBytes += key.length + value.length
                    if (headerBytes > MAX_HEADER_BYTES) throw IllegalArgumentException("headers too large")
                    RequestValidator.validateHeader(key, value)
                    // Content-Type is matched case-insensitively and later supplies the body media
                    // type; builder.header replaces any earlier value with the same name.
                    if (key.equals("content-type", ignoreCase = true)) {
                        contentTypeStr = value
                    }
                    builder.header(key, value)
                }
            }

            // GET and HEAD never carry a body, so any supplied body is ignored for them.
            val requestBody = if (body != null && methodStr != "GET" && methodStr != "HEAD") {
                // The encoded-length cap, 33554432 characters, is checked before decoding; 24 MiB
                // (25165824 bytes) encodes to exactly 32 MiB of base64, so both caps agree.
                if (body.length > MAX_ENCODED_REQUEST_BODY_BYTES) throw IllegalArgumentException("request body too large")
                val bytes = try {
                    Base64.decode(body, Base64.NO_WRAP)
                } catch (err: IllegalArgumentException) {
                    throw IllegalArgumentException("request body must be base64")
                }
                if (bytes.size > MAX_REQUEST_BODY_BYTES) {
                    throw IllegalArgumentException("request body too large")
                }
                bytes.toRequestBody(contentTypeStr?.toMediaTypeOrNull())
            } else {
                // Other methods get an empty body when none is given, because OkHttp rejects a
                // null body for methods such as POST.
                if (methodStr == "GET" || methodStr == "HEAD") null else "".toRequestBody(contentTypeStr?.toMediaTypeOrNull())
            }

            builder.method(methodStr, requestBody)

            val request = builder.build()
            val response = client.newCall(request).execute()

            response.use { r ->
                val responseHeaders = JSObject()
                // Headers that repeat under the same name overwrite one another in the JSObject,
                // so only the last value is kept.
                r.headers.forEach { pair ->
                    responseHeaders.put(pair.first, pair.second)
                }

                // An unknown length comes back as -1 and passes this check, so the streaming loop
                // below enforces the 25165824-byte limit.
                val responseContentLength = r.body?.contentLength() ?: 0L
                if (responseContentLength > MAX_RESPONSE_BODY_BYTES) {
                    throw java.io.IOException("response body too large")
                }
                val responseBody = r.body?.byteStream()?.use { inputStream ->
                    val out = java.io.ByteArrayOutputStream()
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read < 0) break
                        // The check runs before each write, so the buffer never grows past the
                        // limit.
                        if (out.size().toLong() + read > MAX_RESPONSE_BODY_BYTES) {
                            throw java.io.IOException("response body too large")
                        }
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray()
                } ?: ByteArray(0)
                if (responseBody.size > MAX_RESPONSE_BODY_BYTES) {
                    throw java.io.IOException("response body too large")
                }

                val result = JSObject().apply {
                    put("status", r.code)
                    put("headers", responseHeaders)
                    put("body", Base64.encodeToString(responseBody, Base64.NO_WRAP))
                }

                call.resolve(result)
            }
        } catch (err: IllegalArgumentException) {
            call.reject(err.message ?: "invalid request", "bad_request")
        } catch (t: Throwable) {
            // Non-Exception throwables are wrapped, since reject takes an Exception.
            call.reject(
                "Tor request failed",
                "tor_http_error",
                if (t is Exception) t else RuntimeException(t.message ?: t.javaClass.simpleName, t),
            )
        }
    }
}
