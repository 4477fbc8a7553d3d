package app.logging

import android.util.Log

/** Writes one line to logcat. */
fun consoleLog(message: String) {
    Log.d("PP-Console", message)
}
