// Stand-in for kmp-tor's tor executable loader (kmp-tor is not served here): there is no tor binary;
// the stand-in daemon in TorRuntime does the work.
package io.matthewnelson.kmp.tor.resource.exec.tor

import java.io.File

class ResourceLoaderTorExec private constructor(val resourceDir: File) {
    companion object {
        @JvmStatic
        fun getOrCreate(resourceDir: File): ResourceLoaderTorExec = ResourceLoaderTorExec(resourceDir)
    }
}
