/*
 * Checks caller-supplied HTTP request parts and throws IllegalArgumentException, through require,
 * at the first rule that fails. validateUrl is the strictest of the three checks. Clearnet hosts
 * must use TLS on the default port, v3 onion hosts must use plaintext, and IP literals and local
 * names are refused. validateHeader and normalizeMethod are independent of it and can run in any
 * order.
 */
package app.tor

import java.net.URI
import java.util.Locale

object RequestValidator {
  val onionHostRegex = Regex("^[a-z2-7]{56}\\.onion$")
  val hostRegex = Regex("^[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?$")
  val ipv4Regex = Regex("^(?:\\d{1,3}\\.){3}\\d{1,3}$")
  /**
   * Token characters allowed in an HTTP header name, 1 to 128 of them.
   */
  val headerNameRegex = Regex("^[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}$")
  /**
   * Header names callers may not set; the entries are lowercase because validateHeader lowercases
   * the name before the lookup.
   */
  val hopByHopHeaders =
    setOf(
      "connection",
      "content-length",
      "host",
      "keep-alive",
      "proxy-authenticate",
      "proxy-authorization",
      "te",
      "trailer",
      "transfer-encoding",
      "upgrade",
    )

  @Throws(IllegalArgumentException::class)
  fun validateHeader(name: String, value: String) {
    require(headerNameRegex.matches(name)) { "invalid header name" }
    val normalized = name.lowercase(Locale.ROOT)
    require(normalized !in hopByHopHeaders) { "forbidden header" }
    require(value.length <= 8192) { "header value too long" }
    require(
      value.all { ch ->
        val code = ch.code
        // Rejecting CR, LF and NUL stops a value from ending its header line and starting another
        // header.
        ch != '\r' && ch != '\n' && code != 0
      },
    ) { "invalid header value" }
  }

  @Throws(IllegalArgumentException::class)
  fun normalizeMethod(method: String): String {
    // Uppercasing first means "get" is accepted as GET, while CONNECT and TRACE are always
    // refused.
    val normalized = method.uppercase(Locale.ROOT)
    require(normalized in setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS")) {
      "unsupported method"
    }
    return normalized
  }

  @Throws(IllegalArgumentException::class)
  fun validateUrl(raw: String, allowedSchemes: Set<String>): String {
    require(raw.length in 1..2048) { "invalid url length" }
    // Any parse failure, not only URISyntaxException, is reported as "invalid url".
    val uri = try { URI(raw) } catch (e: Exception) { throw IllegalArgumentException("invalid url") }
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: throw IllegalArgumentException("missing scheme")
    require(scheme in allowedSchemes) { "unsupported scheme" }
    require(uri.isAbsolute && uri.rawAuthority != null) { "absolute url required" }
    require(uri.rawUserInfo == null && uri.rawFragment == null) { "credentials and fragments are forbidden" }
    val host = uri.host?.lowercase(Locale.ROOT) ?: throw IllegalArgumentException("invalid hostname")
    require(host.length <= 253 && hostRegex.matches(host)) { "invalid hostname" }
    // Dotted quads are refused here, and the colon check catches IPv6 forms.
    require(!ipv4Regex.matches(host) && ':' !in host) { "ip literals are forbidden" }
    require(host != "localhost" && !host.endsWith(".localhost") && !host.endsWith(".local")) {
      "local destinations are forbidden"
    }
    val isOnion = host.endsWith(".onion")
    require(!isOnion || onionHostRegex.matches(host)) { "invalid onion hostname" }
    require(isOnion || '.' in host) { "public dns hostname required" }
    val plaintext = scheme == "http" || scheme == "ws"
    require(plaintext == isOnion) { "clearnet requires TLS; plaintext is restricted to v3 onion services" }
    val defaultPort = if (scheme == "https" || scheme == "wss") 443 else 80
    require(uri.port == -1 || uri.port == defaultPort) { "non-standard ports are forbidden" }
    // Returns the re-serialised URI, with any non-ASCII characters percent-encoded, rather than
    // the raw input.
    return uri.toASCIIString()
  }
}
