/*
 * Logs caught failures at error level, putting fixed text in place of a null message.
 */
package app.photo.editor.common

import android.util.Log

/** Reports a caught failure as an error line in the log, under the caller's tag. */
class ErrorReporter {
    fun execute(tag: String, message: String?) {
        Log.e(tag, message ?: "no message")
    }
}
