package app.tor

/** resetTor: clears the daemon-started flag, then resets the bundled Tor runtime. */
private val resetTorFlagJob: CoreJob<Any?> = {
    TorManager.daemonStarted = false
    BundledTorManager.resetTor()
}
