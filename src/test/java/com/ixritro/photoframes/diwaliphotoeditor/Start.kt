/*
 * Finds the launcher activity through the package manager, so the test follows whatever class the
 * manifest names, and renders its window to a bitmap. A dialog that is showing is drawn on top,
 * centred over a dim overlay, before the PNG is written.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.io.File

/**
 * The README's start: launches the manifest's launcher activity under Robolectric, which stands in
 * for the device, and saves its screen, with any dialog it shows, as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        idle()
        val screen = snapshot(activity.window.decorView)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val canvas = Canvas(screen)
            // Black at alpha 120 out of 255 leaves the screen at a little over half its brightness
            // behind the dialog.
            canvas.drawColor(Color.argb(120, 0, 0, 0))
            val view = dialog.window!!.decorView
            canvas.translate((screen.width - view.width) / 2f, (screen.height - view.height) / 2f)
            view.draw(canvas)
        }
        // The path is relative to the process's working directory.
        writePicture(File("target/start.png"), screen)
        println("started ${type.name}; screen saved to target/start.png")
    }
}
