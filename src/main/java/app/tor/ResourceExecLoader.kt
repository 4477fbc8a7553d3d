/*
 * Adapts a File to whatever ResourceLoaderTorExec.getOrCreate returns for it.
 */
package app.tor

import io.matthewnelson.kmp.tor.resource.exec.tor.ResourceLoaderTorExec
import java.io.File

internal class ResourceExecLoader : (File) -> Any {
    override fun invoke(file: File): Any = ResourceLoaderTorExec.getOrCreate(file)
}
