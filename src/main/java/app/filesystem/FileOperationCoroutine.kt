/*
 * Performs filesystem steps for a Capacitor filesystem plugin. It checks storage permission after
 * a stat before handing the file info on, moves paths with a rename first and two controller calls
 * as the fallback, and writes text or base64 content. Each move and write runs inside runCatching,
 * so the file-model exceptions thrown by its checks come back as a failed Result instead of
 * escaping to the caller.
 */
package app.filesystem

import android.util.Base64

import androidx.biometric.a0_2

import app.errors.buildErrorMessage

import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.PluginCall

import app.pluginutil.rejectCall

import app.filemodel.CreateOptions
import app.filemodel.FileConflictError
import app.filemodel.FileInfo
import app.filemodel.FileNotFoundError
import app.filemodel.FileOperationException
import app.filemodel.FileOptions
import app.filemodel.IsDirectoryError
import app.filemodel.ParentNotFoundError
import app.filemodel.RecursiveOptions
import app.filemodel.Utf8Data
import app.filemodel.WriteMode
import app.filemodel.WriteRequest

import java.io.File
import java.io.FileOutputStream

class FileOperationCoroutine {

    suspend fun processFileInfo(
        plugin: FilesystemPlugin,
        options: FileOptions,
        call: PluginCall,
        callback: suspend (FileInfo) -> Unit
    ) {
        // If the stat fails, the call is rejected with a message built from the method name and
        // the error, and the callback never runs.
        plugin.controller.stat(options)
            .onSuccess { fileInfo ->
                val needStoragePermission = fileInfo.needsStoragePermission()
                // When permission is needed but not granted, permissions are requested with
                // "permissionCallback" and the callback is not invoked here. Whether options.scope
                // is null is the flag passed to the permission check.
                if (needStoragePermission && !plugin.isStoragePermissionGranted(options.scope == null)) plugin.requestAllPermissions(call, "permissionCallback")
                else callback(fileInfo)
            }
            .onFailure { error -> call.rejectCall(buildErrorMessage(call.methodName, error)) }
    }

    suspend fun moveFile(controller: a0_2,
                         source: String,
                         destination: String
    ): Result<Unit> = runCatching {
        val sourceFile = File(source)
        val destFile = File(destination)

        // Equal source and destination return success at once. This check comes before the
        // existence check, so even a missing path succeeds here.
        if (sourceFile == destFile) return@runCatching

        if (!sourceFile.exists()) throw FileNotFoundError(source, null)
        // Only a source that is not a regular file gets past this point, and the destination must
        // not be a regular file either. overwriteMove takes the file-to-file case.
        if (sourceFile.isFile || destFile.isFile) {
            throw FileConflictError()
        }

        // A destination with no parent makes the safe call yield null rather than true, so the
        // parent check is skipped.
        if (destFile.parentFile?.let { !it.exists() } == true) {
            throw ParentNotFoundError()
        }
        if (destFile.isDirectory) {
            throw IsDirectoryError(destination)
        }

        // When renameTo fails, the controller's d and n calls run in that order. A failure from
        // either is wrapped in FileOperationException and ends the move.
        if (sourceFile.renameTo(destFile)) return@runCatching

        controller.d(source, destination).fold(
            onFailure = { throw FileOperationException(it) },
            onSuccess = { },
        )
        controller.n(
            path = source,
            options = RecursiveOptions(true),
        ).fold(
            onFailure = { throw FileOperationException(it) },
            onSuccess = { },
        )
    }

    suspend fun overwriteMove(controller: a0_2,
                              source: String,
                              destination: String
    ): Result<Unit> = runCatching {
        val sourceFile = File(source)
        val destinationFile = File(destination)

        if (sourceFile == destinationFile) return@runCatching

        if (!sourceFile.exists()) throw FileNotFoundError(source, null)
        if (sourceFile.isDirectory || destinationFile.isDirectory) throw FileConflictError()
        if (destinationFile.parentFile?.let { !it.exists() } == true) throw ParentNotFoundError()

        // The destination is deleted so renameTo can take its place. The delete result is ignored,
        // so an absent destination is fine.
        destinationFile.delete()
        if (sourceFile.renameTo(destinationFile)) return@runCatching

        controller.e(source, destination).fold(
            onFailure = { throw FileOperationException(it) },
            onSuccess = { },
        )
        controller.o(path = source).fold(
            onSuccess = { },
            onFailure = { throw FileOperationException(it) },
        )
    }

    suspend fun writeFile(
        path: String,
        controller: a0_2,
        request: WriteRequest,
    ) = runCatching {
        val file = File(path)

        // A missing file is first created through the controller. getOrThrow rethrows a creation
        // failure into runCatching.
        if (!file.exists()) controller.h(path, CreateOptions(request.createOptions)).getOrThrow()

        val mode = request.mode
        val content = request.content
        val data = request.data

        // APPEND opens the stream at the end of the file. Any other mode truncates the file before
        // writing.
        FileOutputStream(file, mode == WriteMode.APPEND).use { fos ->
            when (data) {
                is Utf8Data -> fos
                    .bufferedWriter(data.charset)
                    .use { it.write(content) }

                else -> fos
                    .buffered()
                    .use {
                        val input = content

                        // Only the text after the first comma is decoded; for example, "x,QUJD"
                        // yields "QUJD". Input with no comma is decoded whole.
                        val base64 = input
                            .substringAfter(",", missingDelimiterValue = input)
                            .trim()

                        // Malformed base64 makes decode throw IllegalArgumentException, which
                        // runCatching turns into a failed Result.
                        val bytes = Base64.decode(base64, Base64.NO_WRAP)

                        it.write(bytes)
                    }
            }
        }
    }

}
