package app.tor

/** Run state of a Tor transport, reported to the WebView in lower case. */
enum class TorRunState {
    OFF,
    BOOTSTRAPPING,
    RUNNING,
    ERROR,
}
