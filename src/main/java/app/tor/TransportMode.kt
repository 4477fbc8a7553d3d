package app.tor

/** Which Tor the app uses: Orbot's SOCKS port or the bundled runtime. */
enum class TransportMode {
    ORBOT,
    BUNDLED,
}
