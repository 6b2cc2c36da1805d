/*
 * Helpers shared by the Robolectric tests. idle, launchEditor and openFrames build SecondActivity
 * and drive it on the main looper. solid, writePicture and snapshot make, save and capture
 * bitmaps. touch and drag build pointer events and dispatch them.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.io.File

/**
 * Runs every task already queued on the main looper. Each helper calls it after an action so that
 * posted work has finished before checks run.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** SecondActivity as the launcher starts it, laid out. */
fun launchEditor(): SecondActivity {
    // setup takes the activity through create, start, resume and makes it visible.
    val activity = Robolectric.buildActivity(SecondActivity::class.java).setup().get()
    idle()
    return activity
}

/** Opens the frames panel with bgBtn and returns its laid out list. */
fun openFrames(editor: SecondActivity): RecyclerView {
    editor.findViewById<View>(R.id.bgBtn)!!.performClick()
    idle()
    return editor.findViewById(R.id.frameRecyclerview)!!
}

fun writePicture(file: File, bitmap: Bitmap): File {
    // Any existing file is overwritten.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

fun solid(width: Int, height: Int, color: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    return bitmap
}

/** A touch event with one pointer per (x, y) pair. */
fun touch(action: Int, vararg xy: Float): MotionEvent {
    // An odd trailing value is dropped, so 5 floats give 2 pointers.
    val count = xy.size / 2
    val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
    // Both times are 0, and no meta state, device or source is set. For a multi-pointer action,
    // the caller must encode the pointer index in the action.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
}

/** A one-finger drag from (x1, y1) to (x2, y2) in ten steps. */
fun drag(view: View, x1: Float, y1: Float, x2: Float, y2: Float) {
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x1, y1))
    // Step i lands at fraction i/10, so a drag from 0 to 100 moves through 10, 20, …, 100. The
    // last MOVE therefore sits on the UP point.
    for (i in 1..10) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10))
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x2, y2))
}

fun snapshot(view: View): Bitmap {
    // The view must be laid out first, because a width or height of 0 makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(android.graphics.Canvas(bitmap))
    return bitmap
}
