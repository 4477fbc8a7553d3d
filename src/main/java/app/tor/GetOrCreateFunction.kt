package app.tor

import io.matthewnelson.kmp.tor.resource.exec.tor.ResourceLoaderTorExec

import java.io.File

/** Creates or returns tor's resource loader for the given directory. */
val GetOrCreateFunction: (File) -> Any = ResourceLoaderTorExec.Companion::getOrCreate
