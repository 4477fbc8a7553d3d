/*
 * A single Function1 whose job is chosen by kind. Kinds 0, 2 and 4 return a throwable's cause, and
 * 1, 3 and 5 format it as "SimpleName: message" with "(no message)" for null. Kinds 6 and 7 pass a
 * ZipEntry to okio, and any other kind safe-casts the input.
 */
package app.tor

import okio.internal.ResourceFileSystem
import okio.internal.ZipEntry
import okio.internal.ZipFilesKt

class ThrowableMapper(val kind: Int) : Function1<Any?, Any?> {
  override fun invoke(input: Any?): Any? =
    when (kind) {
      // The hard casts throw ClassCastException when the input has the wrong type for its kind.
      0 -> (input as Throwable).cause
      1 -> (input as Throwable).let { throwable -> "${throwable.javaClass.simpleName}: ${throwable.message ?: "(no message)"}" }
      2 -> (input as Throwable).cause
      3 -> (input as Throwable).let { throwable -> "${throwable.javaClass.simpleName}: ${throwable.message ?: "(no message)"}" }
      6 -> ResourceFileSystem.a(input as ZipEntry)
      7 -> ZipFilesKt.b(input as ZipEntry)
      4 -> (input as Throwable).cause
      5 -> (input as Throwable).let { throwable -> "${throwable.javaClass.simpleName}: ${throwable.message ?: "(no message)"}" }
      else -> input as? w2.q_2
    }
}
