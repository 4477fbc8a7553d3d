/*
 * Bundles several unrelated services in one class that also implements result, task, menu and
 * scroll callbacks. The suspend file operations wrap their arguments in a task object, run it on
 * Dispatchers.IO and return the task's Result. The companion's decoding helpers push text one
 * character at a time through a decoder feed that writes bytes into an array. That array is either
 * one buffer sized from the decoder's output bound or a reused fixed-size buffer flushed to a
 * callback in chunks, and buffers are wiped when the decoder config asks. Other helpers match a
 * name against ProfileInfo entries and delete whole emoji spans around an editor cursor, and
 * onResultReceived logs profile installation failures.
 */
package app.profileinstaller

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.Editable
import android.text.Selection
import android.util.Log
import androidx.emoji2.text.EmojiSpan
import emoji.EmojiSpanListener
import encoding.DecodeException
import encoding.Decoder
import encoding.EncodingSizeException
import feeds.FeedSupport
import filetasks.EntryTask
import filetasks.OptionsTask
import filetasks.PathPairTask
import filetasks.PathTask
import filetasks.SinglePathTask
import handler.TaskHandler
import installer.ResultCallback
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import menu.MenuCallback
import menu.MenuModel
import model.ContentOptions
import model.EntryOptions
import model.OperationOptions
import model.ProfileInfo
import model.TargetOptions
import org.apache.cordova.c0_2
import scroll.ScrollFeedbackHandler
import tasks.ContentTask
import tasks.ControllerTask
import textinput.DecoderInput

/**
 * apiLevel is fixed at construction and only read by onResultReceived, where the value 19 turns
 * result handling off.
 */
open class ProfileInstallerOps(@JvmField val apiLevel: Int) :
    c0_2, ResultCallback, TaskHandler, MenuCallback, ScrollFeedbackHandler {

    companion object {
        /**
         * Shared mutable slot; nothing in this class assigns or reads it.
         */
        @JvmField
        var instance: ProfileInstallerOps? = null

        /** Keeps only the letters of [alias], lower-cased. */
        @JvmStatic
        fun normalizeName(alias: String): String {
            // Only characters that Character.isLetter accepts survive, so "Foo-Bar 2" becomes
            // "foobar".
            val sb = StringBuilder()
            alias.forEach { ch ->
                if (Character.isLetter(ch)) {
                    sb.append(ch)
                }
            }
            // Lower-casing uses Locale.ROOT so the result does not depend on the device locale.
            return sb.toString().lowercase(Locale.ROOT)
        }

        /**
         * Decodes [text] in chunks of at most 8192 bytes, handing each chunk to [action].
         * Returns the number of decoded bytes.
         */
        @JvmStatic
        fun decodeBuffered(
            text: String,
            decoder: Decoder,
            throwOnOverflow: Boolean,
            action: (ByteArray, Int, Int) -> Unit
        ): Long {
            // The config is read once; the chunked path below treats maxDecodeEmit as the most
            // bytes one consume call may add.
            val config = decoder.config
            val maxDecodeEmit = config.maxDecodeEmit
            val clearBuffers = config.clearBuffers
            if (maxDecodeEmit == -1) {
                throw DecodeException("Decoder misconfiguration. $decoder.config.maxDecodeEmit == -1")
            }
            // The fixed buffer is 8192 bytes, so maxDecodeEmit must be smaller; otherwise the
            // flush limit below would be zero or negative and one emission could overrun the
            // buffer.
            if (8192 <= maxDecodeEmit) {
                throw IllegalArgumentException("maxBufSize[8192] <= $decoder.config.maxDecodeEmit[$maxDecodeEmit]")
            }
            val input = DecoderInput(text)
            val inputSize = input.size
            var outSize = -1
            try {
                // decodeOutMaxSize gives an upper bound for the output. When it throws
                // EncodingSizeException and throwOnOverflow is false, outSize stays -1, which
                // sends decoding down the chunked path instead of failing.
                outSize = config.decodeOutMaxSize(input)
            } catch (e: EncodingSizeException) {
                if (throwOnOverflow) {
                    throw e
                }
            }
            // A bound of 0..8192 gets one exactly-sized buffer and a single action call; an
            // unknown (-1) or larger bound streams through a reused 8192-byte buffer and may call
            // action many times.
            if (outSize < 0 || outSize > 8192) {
                // output size unknown or too large: decode through a fixed buffer
                val buf = ByteArray(8192)
                try {
                    var count = 0
                    val feed = decoder.newDecoderFeed { byte -> buf[count++] = byte }
                    // Flushing once count passes limit keeps writes in bounds: with maxDecodeEmit
                    // 3, limit is 8189, so before any consume count is at most 8189 and one more
                    // character brings it to at most 8192.
                    val limit = 8192 - maxDecodeEmit
                    var total = 0L
                    try {
                        for (i in 0 until inputSize) {
                            feed.consume(text[i])
                            // action receives the same array every time and its contents are
                            // overwritten after it returns, so action has to copy whatever it
                            // keeps.
                            if (count > limit) {
                                action(buf, 0, count)
                                total += count
                                count = 0
                            }
                        }
                    } catch (t: Throwable) {
                        // On failure the feed is closed with the causing throwable and the error
                        // rethrown; chunks already handed to action stay delivered.
                        FeedSupport.closeFinally(feed, t)
                        throw t
                    }
                    // Closing comes before the leftover flush, so the final action call sees
                    // whatever is in the buffer after the feed is closed.
                    FeedSupport.closeFinally(feed, null)
                    if (count != 0) {
                        action(buf, 0, count)
                        total += count
                    }
                    return total
                } finally {
                    // Runs on success and failure alike, wiping the whole reused buffer when the
                    // config asks for cleared buffers.
                    if (clearBuffers) {
                        buf.fill(0)
                    }
                }
            }
            val buf = ByteArray(outSize)
            var count = 0
            // Empty input never creates a feed; action is still called once with count 0 and the
            // method returns 0.
            if (inputSize != 0) {
                try {
                    // If the decoder emits more than outSize bytes, this store runs past the end
                    // of buf and raises IndexOutOfBoundsException.
                    val feed = decoder.newDecoderFeed { byte -> buf[count++] = byte }
                    try {
                        for (i in 0 until inputSize) {
                            feed.consume(text[i])
                        }
                    } catch (t: Throwable) {
                        FeedSupport.closeFinally(feed, t)
                        throw t
                    }
                    FeedSupport.closeFinally(feed, null)
                } catch (t: Throwable) {
                    if (clearBuffers) {
                        // count++ is evaluated before the failing store, so count can be outSize +
                        // 1 here; minOf keeps the wipe inside the array.
                        buf.fill(0, 0, minOf(outSize, count))
                    }
                    // An index failure with count at or beyond outSize means the size bound was
                    // too small and is rethrown as EncodingSizeException with the original as
                    // cause; other failures pass through unchanged.
                    if (t is IndexOutOfBoundsException && count >= outSize) {
                        throw EncodingSizeException("Decoder's pre-calculation of Size[$outSize] was incorrect", t)
                    }
                    throw t
                }
            }
            try {
                // Only the first count bytes are valid, since buf is longer when decodeOutMaxSize
                // overestimated; the written prefix is wiped after action returns or throws.
                action(buf, 0, count)
            } finally {
                if (clearBuffers) {
                    buf.fill(0, 0, count)
                }
            }
            return count.toLong()
        }

        /**
         * Decodes the whole sequence into one array. Unlike decodeBuffered there is no fallback:
         * an EncodingSizeException from decodeOutMaxSize propagates, and the result is trimmed to
         * the bytes actually written.
         */
        @JvmStatic
        fun decodeBytes(sequence: CharSequence, decoder: Decoder): ByteArray {
            val input = DecoderInput(sequence)
            val decodeCfg = decoder.config
            val outSize = decodeCfg.decodeOutMaxSize(input)
            val willClear = decodeCfg.clearBuffers
            val out = ByteArray(outSize)
            val inputLen = input.size
            var bytesWritten = 0
            if (inputLen != 0) {
                try {
                    val feed = decoder.newDecoderFeed { byte -> out[bytesWritten++] = byte }
                    try {
                        for (i in 0 until inputLen) {
                            feed.consume(sequence[i])
                        }
                    } catch (t: Throwable) {
                        FeedSupport.closeFinally(feed, t)
                        throw t
                    }
                    FeedSupport.closeFinally(feed, null)
                } catch (t: Throwable) {
                    if (willClear) {
                        out.fill(0, 0, minOf(outSize, bytesWritten))
                    }
                    if (t is IndexOutOfBoundsException && bytesWritten >= outSize) {
                        throw EncodingSizeException("Decoder's pre-calculation of Size[$outSize] was incorrect", t)
                    }
                    throw t
                }
            }
            // When the bound was exact the working array is returned as is; otherwise, e.g.
            // outSize 6 with 4 bytes written, a 4-byte copy is returned and the oversized original
            // is wiped if clearBuffers is set.
            if (bytesWritten == outSize) {
                return out
            }
            val copyOf = out.copyOf(bytesWritten)
            if (willClear) {
                out.fill(0, 0, bytesWritten)
            }
            return copyOf
        }

        /**
         * Decodes [sequence] using the given [Decoder].
         *
         * @return the decoded bytes, or null if decoding fails with a [DecodeException].
         */
        @JvmStatic
        fun decodeBytesOrNull(sequence: String, decoder: Decoder): ByteArray? {
            // Only DecodeException is turned into null; any other throwable from decodeBytes
            // reaches the caller.
            return try {
                decodeBytes(sequence, decoder)
            } catch (e: DecodeException) {
                null
            }
        }

        /** Finds the entry whose name or one of its aliases matches [name], ignoring non-letters and case. */
        @JvmStatic
        fun findMatchingProfile(name: String?): ProfileInfo? {
            // Null, empty or whitespace-only names match nothing.
            if (name == null || name.isBlank()) return null
            // Entries are tried in the order ProfileInfo.entries lists them, and the first whose
            // name or any alias normalizes equal wins, so "Foo Bar" matches an alias "foo-bar".
            // normalizeName(name) is recomputed for every comparison.
            return ProfileInfo.entries.firstOrNull { entry ->
                normalizeName(name) == normalizeName(entry.name) ||
                    entry.aliases.any { alias -> normalizeName(name) == normalizeName(alias) }
            }
        }

        /**
         * Deletes the [EmojiSpan]s around a collapsed cursor. The range reaches [inCursor]
         * characters before and [inSelectionDelta] characters after the cursor; when
         * [deleteConsecutive] is set these lengths count code points. Returns true if
         * something was deleted.
         */
        @JvmStatic
        fun deleteEmojiAround(
            listener: EmojiSpanListener,
            editable: Editable?,
            inCursor: Int,
            inSelectionDelta: Int,
            deleteConsecutive: Boolean
        ): Boolean {
            // A null editable or a negative length ends the call before anything is read.
            if (editable == null || inCursor < 0 || inSelectionDelta < 0) return false
            var selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // Only a collapsed cursor is handled; a missing selection (-1) or a selected range
            // returns false without changes.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) return false
            var selectionLimit: Int
            // With deleteConsecutive a surrogate pair counts as one step; otherwise the lengths
            // count chars and are only clamped to the text.
            if (deleteConsecutive) {
                // 1. walk back over the requested number of code points
                var remainingBefore = maxOf(inCursor, 0)
                val lengthBefore = editable.length
                var newStart = -1
                if (selectionStart >= 0 && lengthBefore >= selectionStart && remainingBefore >= 0) {
                    var index = selectionStart
                    var lowSurrogateFound = false
                    // Walking back, a low surrogate must be preceded by a high one to count as one
                    // code point; a lone surrogate breaks out with newStart still -1. Example:
                    // text "a" plus one pair, cursor 3, inCursor 1 steps over both halves and
                    // gives newStart 1.
                    while (true) {
                        if (remainingBefore == 0) {
                            newStart = index
                            break
                        }
                        index--
                        if (index < 0) {
                            if (!lowSurrogateFound) {
                                newStart = 0
                            }
                            break
                        }
                        val charAtStart = editable[index]
                        if (lowSurrogateFound) {
                            if (!Character.isHighSurrogate(charAtStart)) {
                                break
                            }
                            remainingBefore--
                            lowSurrogateFound = false
                        } else if (!Character.isSurrogate(charAtStart)) {
                            remainingBefore--
                        } else if (Character.isHighSurrogate(charAtStart)) {
                            break
                        } else {
                            lowSurrogateFound = true
                        }
                    }
                }
                selectionStart = newStart

                // 2. walk forward over the requested number of code points
                var remainingAfter = maxOf(inSelectionDelta, 0)
                val lengthAfter = editable.length
                selectionLimit = -1
                if (selectionEnd >= 0 && lengthAfter >= selectionEnd && remainingAfter >= 0) {
                    var index = selectionEnd
                    var highSurrogateFound = false
                    // Mirrors the backward walk: a high surrogate must be followed by a low one,
                    // and reaching the end yields the text length unless a high surrogate still
                    // waits for its partner.
                    while (true) {
                        if (remainingAfter == 0) {
                            selectionLimit = index
                            break
                        }
                        if (index >= lengthAfter) {
                            if (!highSurrogateFound) {
                                selectionLimit = lengthAfter
                            }
                            break
                        }
                        val charAtEnd = editable[index]
                        if (highSurrogateFound) {
                            if (!Character.isLowSurrogate(charAtEnd)) {
                                break
                            }
                            remainingAfter--
                            index++
                            highSurrogateFound = false
                        } else if (!Character.isSurrogate(charAtEnd)) {
                            remainingAfter--
                            index++
                        } else if (Character.isLowSurrogate(charAtEnd)) {
                            break
                        } else {
                            index++
                            highSurrogateFound = true
                        }
                    }
                }

                // 3. a broken surrogate pair aborts the deletion
                if (selectionStart == -1 || selectionLimit == -1) {
                    return false
                }
            } else {
                // Example: cursor 4, inCursor 2 and inSelectionDelta 3 in a 5-char text give the
                // range 2..5.
                selectionStart = maxOf(selectionStart - inCursor, 0)
                selectionLimit = minOf(selectionEnd + inSelectionDelta, editable.length)
            }
            // Each EmojiSpan returned for the range widens it to cover the whole span, so an emoji
            // is never cut apart; e.g. range 3..4 with a span at 2..4 becomes 2..4.
            val imageSpans = editable.getSpans(selectionStart, selectionLimit, EmojiSpan::class.java)
            if (imageSpans != null && imageSpans.isNotEmpty()) {
                for (span in imageSpans) {
                    val start = editable.getSpanStart(span)
                    val end = editable.getSpanEnd(span)

                    // compute span limits
                    selectionStart = minOf(start, selectionStart)
                    selectionLimit = maxOf(end, selectionLimit)
                }

                // never exceed editable limits
                val actualSpanStart = maxOf(selectionStart, 0)
                val actualSpanEnd = minOf(selectionLimit, editable.length)

                // delete the entire spans
                listener.beginBatchEdit()
                editable.delete(actualSpanStart, actualSpanEnd)
                listener.endBatchEdit()
                return true
            }
            // No EmojiSpan in the range means nothing is deleted, even when the range itself was
            // valid.
            return false
        }
    }

    private fun onIgnored(resultCode: Int, tag: Any?) {

    }

    /**
     * The menu and scroll callbacks in this class have empty bodies, and onOpenSubMenu always
     * returns false.
     */
    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {

    }

    /**
     * Each file operation builds a task and runs it as the withContext block on Dispatchers.IO, so
     * callers may use any dispatcher; copy and move differ only in the last PathPairTask argument,
     * 0 and 1.
     */
    suspend fun copy(source: String, destination: String): Result<Any?> =
        withContext(Dispatchers.IO, PathPairTask(source, destination, null, 0))

    suspend fun move(source: String, destination: String): Result<Any?> =
        withContext(Dispatchers.IO, PathPairTask(source, destination, null, 1))

    /**
     * createEntry and deleteEntry share OptionsTask, differing only in its last argument, 0 and 1.
     */
    suspend fun createEntry(path: String, options: OperationOptions): Result<Any?> =
        withContext(Dispatchers.IO, OptionsTask(path, options, null, 0))

    override fun onOpenSubMenu(subMenu: MenuModel): Boolean {
        return false
    }

    suspend fun deleteEntry(path: String, options: OperationOptions): Result<Any?> =
        withContext(Dispatchers.IO, OptionsTask(path, options, null, 1))

    /**
     * Decodes [text] in chunks of at most [maxBufSize] bytes, handing each chunk to [action].
     * Returns the number of decoded bytes.
     */
    suspend fun decodeBufferedAsync(
        text: CharSequence,
        decoder: Decoder,
        throwOnOverflow: Boolean,
        maxBufSize: Int,
        action: suspend (ByteArray, Int, Int) -> Unit
    ): Long {
        // Same algorithm as decodeBuffered, except the chunk buffer size is the caller's
        // maxBufSize instead of 8192 and action may suspend; the exact-size branch comes first
        // here.
        val config = decoder.config
        val maxDecodeEmit = config.maxDecodeEmit
        if (maxDecodeEmit == -1) {
            throw DecodeException("Decoder misconfiguration. $decoder.config.maxDecodeEmit == -1")
        }
        // maxBufSize must exceed maxDecodeEmit for the flush limit to be positive; e.g. maxBufSize
        // 1024 with maxDecodeEmit 4 flushes whenever count passes 1020.
        if (maxBufSize <= maxDecodeEmit) {
            throw IllegalArgumentException("maxBufSize[$maxBufSize] <= $decoder.config.maxDecodeEmit[${config.maxDecodeEmit}]")
        }
        val input = DecoderInput(text)
        val inputSize = input.size
        var outSize = -1
        try {
            outSize = config.decodeOutMaxSize(input)
        } catch (e: EncodingSizeException) {
            if (throwOnOverflow) {
                throw e
            }
        }
        // A known bound of at most maxBufSize decodes into one exactly-sized array; -1 from a
        // tolerated overflow or a larger bound takes the chunked path below.
        if (outSize >= 0 && outSize <= maxBufSize) {
            val buf = ByteArray(outSize)
            var count = 0
            if (inputSize != 0) {
                try {
                    val feed = decoder.newDecoderFeed { byte -> buf[count++] = byte }
                    try {
                        for (i in 0 until inputSize) {
                            feed.consume(text[i])
                        }
                    } catch (t: Throwable) {
                        FeedSupport.closeFinally(feed, t)
                        throw t
                    }
                    FeedSupport.closeFinally(feed, null)
                } catch (t: Throwable) {
                    if (config.clearBuffers) {
                        buf.fill(0, 0, minOf(outSize, count))
                    }
                    if (t is IndexOutOfBoundsException && count >= outSize) {
                        throw EncodingSizeException("Decoder's pre-calculation of Size[$outSize] was incorrect", t)
                    }
                    throw t
                }
            }
            try {
                action(buf, 0, count)
            } finally {
                if (decoder.config.clearBuffers) {
                    buf.fill(0, 0, count)
                }
            }
            return count.toLong()
        }
        // output size unknown or too large: decode through a fixed buffer
        val buf = ByteArray(maxBufSize)
        var total = 0L
        try {
            var count = 0
            val feed = decoder.newDecoderFeed { byte -> buf[count++] = byte }
            try {
                val limit = maxBufSize - config.maxDecodeEmit
                for (i in 0 until inputSize) {
                    feed.consume(text[i])
                    if (count > limit) {
                        // Each suspended action call finishes before decoding resumes, so the
                        // buffer is not overwritten while action still runs; afterwards it is
                        // reused from index 0.
                        action(buf, 0, count)
                        total += count
                        count = 0
                    }
                }
            } catch (t: Throwable) {
                FeedSupport.closeFinally(feed, t)
                throw t
            }
            FeedSupport.closeFinally(feed, null)
            if (count != 0) {
                action(buf, 0, count)
                total += count
            }
        } finally {
            // The whole maxBufSize buffer is wiped on every exit when clearBuffers is set.
            if (decoder.config.clearBuffers) {
                buf.fill(0)
            }
        }
        return total
    }

    override fun onResultReceived(code: Int, data: Any?) {
        // For apiLevel 19 every result is ignored; on any other level the code is first mapped to
        // its name.
        when (apiLevel) {
            19 -> {
            }
            else -> {
                // Codes outside the listed ones, including 9, map to an empty message.
                val message = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // only the failure results carry a throwable worth logging
                if (code == 6 || code == 7 || code == 8) {
                    // data is cast to Throwable?, so for these codes it has to be null or a
                    // Throwable, otherwise the cast throws ClassCastException.
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    suspend fun writeContent(path: String, options: ContentOptions): Result<Any?> =
        withContext(Dispatchers.IO, ContentTask(path, options, null))

    suspend fun getMetadata(path: String): Result<Any?> =
        withContext(Dispatchers.IO, SinglePathTask(path, null))

    override fun onScrollLimit(scrolledX: Int, scrolledY: Int, maxX: Int, bottom: Boolean) {

    }

    override fun onScrollProgress(scrolledX: Int, scrolledY: Int, maxX: Int, maxY: Int) {

    }

    /**
     * listEntries and readContent share PathTask, differing only in the last argument, 1 and 0.
     */
    suspend fun listEntries(path: String): Result<Any?> =
        withContext(Dispatchers.IO, PathTask(path, null, 1))

    /** Returns the signing signatures of [packageName]. */
    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
        // GET_SIGNATURES is deprecated, hence the suppression; an unknown package makes
        // getPackageInfo throw NameNotFoundException, and the returned array may be null.
        return manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    fun isBase64Check(input: CharSequence): Boolean {
        return false
    }

    suspend fun readContent(path: String): Result<Any?> =
        withContext(Dispatchers.IO, PathTask(path, null, 0))

    /**
     * resolveUri, renameEntry and saveEntry pass this object into ControllerTask with last
     * argument 1, 2 or 3; saveEntry puts this before its options rather than after.
     */
    suspend fun resolveUri(path: String, base: String): Result<Any?> =
        withContext(Dispatchers.IO, ControllerTask(path, base, this, null, 1))

    /**
     * readEntry runs an EntryTask whose last argument is 2.
     */
    suspend fun readEntry(path: String, options: EntryOptions): Result<Any?> =
        withContext(Dispatchers.IO, EntryTask(path, options, null, 2))

    suspend fun renameEntry(path: String, newName: String): Result<Any?> =
        withContext(Dispatchers.IO, ControllerTask(path, newName, this, null, 2))

    suspend fun saveEntry(path: String, options: TargetOptions): Result<Any?> =
        withContext(Dispatchers.IO, ControllerTask(path, this, options, null, 3))
}
