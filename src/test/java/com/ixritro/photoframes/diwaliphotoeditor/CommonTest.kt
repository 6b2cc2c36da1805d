/*
 * Drives the shared helpers through a launched editor under Robolectric with native graphics, so
 * bitmaps hold real pixels. Gestures are fed in as MotionEvents and checked through the resulting
 * image matrices. Picture content is checked by reading pixels or bytes back.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

import java.io.File

/** AppUtils, ErrorReporter, MatrixTouchListener and FrameAdapter, as SecondActivity and MyView use them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommonTest {
    /**
     * Unpacks a matrix into its nine entries so they can be compared by index or as a whole array.
     */
    private fun values(matrix: Matrix) = FloatArray(9).also { matrix.getValues(it) }

    @Test
    fun dragMovesPhotoAndBorderTogetherAndClosesTheOpenPanel() {
        // The photo is cached before launch so the editor starts with a picture to drag.
        writePicture(File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg"), solid(40, 40, Color.RED))
        val activity = launchEditor()
        openFrames(activity)
        val photo = activity.findViewById<ImageView>(R.id.photo)!!
        drag(photo, 50f, 50f, 80f, 90f)
        val moved = values(photo.imageMatrix)
        // 30 and 40 are the drag's offsets, 80 - 50 and 90 - 50.
        assertEquals(30f, moved[Matrix.MTRANS_X], 0.01f)
        assertEquals(40f, moved[Matrix.MTRANS_Y], 0.01f)
        // The border must carry the same matrix, and the frames panel opened above must be hidden
        // after the drag.
        assertArrayEquals(moved, values(activity.findViewById<ImageView>(R.id.border)!!.imageMatrix), 0.01f)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frames_Layout)!!.visibility)
    }

    @Test
    fun pinchZoomsAboutTheFingersMidpoint() {
        val photo = launchEditor().findViewById<ImageView>(R.id.photo)!!
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 100f))
        // The pointer index is shifted into the action so the second finger is the one going down;
        // the fingers start 100 px apart, with midpoint (150, 100).
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 200f, 100f))
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50f, 100f, 250f, 100f))
        val zoomed = values(photo.imageMatrix)
        // The spacing doubles from 100 to 200, hence a scale of 2.
        assertEquals(2f, zoomed[Matrix.MSCALE_X], 0.01f)
        // the midpoint (150, 100) stays in place
        assertEquals(-150f, zoomed[Matrix.MTRANS_X], 0.01f)
        assertEquals(-100f, zoomed[Matrix.MTRANS_Y], 0.01f)
    }

    @Test
    fun tappingTheSecondFrameMakesItTheBackground() {
        val activity = launchEditor()
        // Position 1 binds the second frame drawable, and its click reaches the editor through the
        // listener.
        openFrames(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val background = (activity.findViewById<View>(R.id.bgframe)!!.background as BitmapDrawable).bitmap
        assertEquals(Color.rgb(110, 40, 150), background.getPixel(0, 0))
    }

    @Test
    fun galleryCopyAtApi29KeepsEveryByte() {
        val activity = launchEditor()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gallerybtn)!!.performClick()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        val picked = File(activity.filesDir, "picked.bin")
        // 100,000 bytes span many of copyTo's default 8 KiB buffers, and the shifting byte pattern
        // makes any lost, repeated or reordered chunk show. The data is not a picture, so the
        // comparison tests the raw copy.
        picked.writeBytes(ByteArray(100_000) { (it * 31).toByte() })
        // SDK_INT is raised only while the result is delivered and is restored in finally, so a
        // failure does not leave it changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        assertArrayEquals(picked.readBytes(), File(activity.cacheDir, "photo.jpg").readBytes())
    }

    @Test
    fun myViewReportsABitmapItCannotAllocateAndKeepsItsDrawing() {
        val view = MyView(RuntimeEnvironment.getApplication(), null)
        view.layout(0, 0, 60, 60)
        drag(view, 5f, 30f, 55f, 30f)
        // Laying the view out at 0×0 changes its size to nothing drawable; the test expects an
        // error under the view's tag, with the earlier stroke still showing.
        view.layout(0, 0, 0, 0)
        assertTrue(ShadowLog.getLogsForTag("MyView - onSizeChanged").any { it.type == Log.ERROR })
        val canvas = android.graphics.Bitmap.createBitmap(60, 60, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(canvas))
        assertEquals(255, Color.alpha(canvas.getPixel(30, 30)))
    }
}
