/*
 * Holds two small helpers: a stream copy that reports how many bytes it moved, and the display
 * width in pixels, read from system resources without needing a Context.
 */
package app.photo.editor.common

import android.content.res.Resources

import java.io.InputStream
import java.io.OutputStream

class AppUtils {
    /** Copies the whole of input into output and returns the number of bytes copied. */
    fun copyStream(input: InputStream, output: OutputStream): Int {
        return input.copyTo(output).toInt()
    }

    companion object {
        /** The display's width in pixels. */
        val screenWidth: Int
            get() = Resources.getSystem().displayMetrics.widthPixels
    }
}
