/*
 * Runs the crop screen end to end on real files. A built picture is written to the cache and
 * CropImage is started on its path. The frame is then dragged and Save pressed, and the file is
 * decoded again to check which part was kept.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.ixritro.cropimage.CropImage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropImageTest {
    private fun crop(path: String) = Robolectric.buildActivity(
        CropImage::class.java,
        Intent().putExtra("image-path", path).putExtra("scale", true).putExtra("aspectX", 1).putExtra("aspectY", 1)
    ).setup().get()

    /**
     * Depth-first search of the view tree for the first Button with the given text, since the
     * buttons are created in code without ids.
     */
    private fun button(view: View, text: String): Button? = when (view) {
        is Button -> if (view.text == text) view else null
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { button(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun saveWritesTheDraggedSquareBackAndReturnsItsPath() {
        // left half red, right half blue
        val picture = solid(400, 200, Color.RED)
        // The initial 1:1 frame is 200×200 at left 100, so it straddles the seam between the
        // colours.
        Canvas(picture).drawRect(200f, 0f, 400f, 200f, Paint().apply { color = Color.BLUE })
        val file = writePicture(File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg"), picture)
        val activity = crop(file.absolutePath)
        idle()
        // A drag far past the edge is clamped, so the frame ends flush right over x 200 to 400,
        // which is all blue.
        drag(activity.cropView, 10f, 50f, 400f, 50f)
        button(activity.window.decorView, "Save")!!.performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(file.absolutePath, shadowOf(activity).resultIntent.getStringExtra("image-path"))
        val saved = BitmapFactory.decodeFile(file.absolutePath)
        assertEquals(200, saved.width)
        assertEquals(200, saved.height)
        for (x in intArrayOf(10, 100, 190)) {
            // The loose thresholds allow for JPEG's lossy compression.
            assertTrue(Color.blue(saved.getPixel(x, 100)) > 200 && Color.red(saved.getPixel(x, 100)) < 50)
        }
    }

    @Test
    fun anUnreadableImageCancelsAndIsReported() {
        // The file does not exist, so decoding yields no bitmap and onCreate takes its early exit.
        val activity = crop(File(RuntimeEnvironment.getApplication().cacheDir, "missing.jpg").absolutePath)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(ShadowLog.getLogsForTag("CropImage - onCreate").any { it.type == Log.ERROR })
    }
}
