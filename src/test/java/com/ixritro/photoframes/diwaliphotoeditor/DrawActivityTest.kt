/*
 * Reaches the drawing screen the way the app does: it presses Next in the editor and starts
 * DrawActivity with the intent that was sent. It then draws a horizontal stroke across the middle
 * of the MyView for two brush styles and reads the pixels back. After each stroke the eraser is
 * selected, and the same stroke must clear the line.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.graphics.Color
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The drawing screen as the editor's Next button opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawActivityTest {
    /**
     * Coloured means visible, with channels spread more than 60 apart: rgb(200, 100, 50) spreads
     * 150, while any grey spreads 0.
     */
    private fun isColoured(pixel: Int) = Color.alpha(pixel) > 0 &&
        maxOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) - minOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) > 60

    @Test
    fun strokesLeaveColouredPixelsAndTheEraserClearsThem() {
        for (style in intArrayOf(0, 5)) {
            val editor = launchEditor()
            editor.findViewById<View>(R.id.nextBtn)!!.performClick()
            val screen = Robolectric.buildActivity(DrawActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
            idle()
            DrawActivity.brushStyle = style
            val view = screen.findViewById<MyView>(R.id.drawView)!!
            val y = view.height / 2f
            drag(view, 20f, y, view.width - 20f, y)
            val drawn = snapshot(view)
            // Counts the columns that have a coloured pixel within 8 rows of the stroke, ignoring
            // 30 px at each end.
            val coloured = (30 until view.width - 30).count { x -> (-8..8).any { isColoured(drawn.getPixel(x, y.toInt() + it)) } }
            // the halo takes its first colour after the first segment, which style 5 leaves black
            assertTrue("style $style", coloured > (view.width - 60) * 0.8)
            for (x in 30 until view.width - 30) assertEquals(255, Color.alpha(drawn.getPixel(x, y.toInt())))

            screen.findViewById<View>(R.id.eraserBtn)!!.performClick()
            drag(view, 20f, y, view.width - 20f, y)
            val erased = snapshot(view)
            for (x in 30 until view.width - 30) assertEquals(0, Color.alpha(erased.getPixel(x, y.toInt())))
        }
    }
}
