/*
 * Sets up the drawing screen: the saved editor picture goes into drawImage, and the toolbar
 * buttons call straight into drawView. The brush style is kept in a static field rather than on
 * the view. Views are reached through the synthetic properties generated from activity_draw.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.graphics.BitmapFactory
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_draw.*

/**
 * The drawing screen: the picture SecondActivity saved to tempsave1.jpg, with a MyView of the
 * same size over it for glowing strokes.
 */
class DrawActivity : AppCompatActivity() {
    /** The brush styles MyView draws, in the order the Style button steps through them. */
    private val styles = intArrayOf(0, 1, 2, 3, 5, 6, 7, 8)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draw)
        // decodeFile gives null when the file is missing or unreadable, which leaves drawImage
        // empty rather than failing.
        drawImage.setImageBitmap(BitmapFactory.decodeFile("${cacheDir.absolutePath}/tempsave1.jpg"))

        styleBtn.text = "Style $brushStyle"
        styleBtn.setOnClickListener {
            // Steps to the next listed style and wraps: 3 goes to 5, and 8 goes back to 0; a value
            // not in the list gives index -1 and so restarts at 0.
            brushStyle = styles[(styles.indexOf(brushStyle) + 1) % styles.size]
            styleBtn.text = "Style $brushStyle"
        }
        normalBtn.setOnClickListener { drawView.applyNormalBrush() }
        wideBtn.setOnClickListener { drawView.applyWideBrush() }
        eraserBtn.setOnClickListener { drawView.applyEraser() }
        glowBtn.setOnClickListener { drawView.initBothPaints(true) }
        embossBtn.setOnClickListener { drawView.initHaloPaintEmboss(true) }
        plainBtn.setOnClickListener { drawView.initHaloPaint(true) }
    }

    companion object {
        /** Read by MyView on every touch and draw. */
        var brushStyle = 0
    }
}
