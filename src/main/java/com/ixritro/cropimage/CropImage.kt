/*
 * Opens a picture from a file path, lets the user slide a fixed-aspect crop frame over it, and
 * writes the framed pixels back over that file. CropView works in two coordinate systems: crop is
 * kept in image pixels, while drawing and touch use view pixels, converted with scale() and the
 * centring offsets. The activity reads crop only when Save is pressed. A missing path or an
 * undecodable file ends the activity at once with RESULT_CANCELED and an error log.
 */
package com.ixritro.cropimage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import app.photo.editor.common.ErrorReporter

import java.io.FileOutputStream

/**
 * Crops the image at "image-path" to "aspectX":"aspectY". The frame is the largest of that aspect
 * that fits the image, and the user drags it into place. Save writes the framed part back to the
 * same path as a JPEG and returns that path as "image-path".
 */
class CropImage : AppCompatActivity() {
    /**
     * Assigned in onCreate only after the bitmap decodes; on the early-return path it is never
     * initialised.
     */
    lateinit var cropView: CropView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = intent.getStringExtra("image-path")
        val bitmap = if (path == null) null else BitmapFactory.decodeFile(path)
        if (bitmap == null) {
            ErrorReporter().execute("CropImage - onCreate", "cannot read image $path")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        // The aspect extras default to 1, which gives a square frame when none are sent.
        cropView = CropView(this, bitmap, intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1))

        val buttons = LinearLayout(this)
        buttons.addView(button("Cancel") {
            setResult(Activity.RESULT_CANCELED)
            finish()
        })
        buttons.addView(button("Save") {
            try {
                // Overwrites the source file in place; use closes the stream even when compress
                // throws.
                FileOutputStream(path).use {
                    Bitmap.createBitmap(bitmap, cropView.crop.left, cropView.crop.top, cropView.crop.width(), cropView.crop.height())
                        .compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                setResult(Activity.RESULT_OK, Intent().putExtra("image-path", path))
            } catch (e: Exception) {
                ErrorReporter().execute("CropImage - save", e.localizedMessage)
                setResult(Activity.RESULT_CANCELED)
            }
            // Both outcomes finish the activity, so once Save is pressed the caller always gets a
            // result.
            finish()
        })
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // Height 0 with weight 1 makes the crop view take whatever height the button row leaves.
        root.addView(cropView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(buttons)
        setContentView(root)
    }

    private fun button(text: String, onClick: () -> Unit): Button {
        val button = Button(this)
        button.text = text
        button.setOnClickListener { onClick() }
        // Width 0 with weight 1 splits the row evenly between the buttons.
        button.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        return button
    }

    /** Shows the image fitted to the view and the crop frame over it; a drag moves the frame. */
    class CropView(context: Context, private val bitmap: Bitmap, aspectX: Int, aspectY: Int) : View(context) {
        /** The frame in image pixels. */
        val crop: Rect
        private val framePaint = Paint()
        private var lastX = 0f
        private var lastY = 0f

        /**
         * Picks the largest aspectX:aspectY box that fits and centres it: a 400×200 image at 1:1
         * gives scale min(400, 200) = 200, a 200×200 frame, left 100 and top 0.
         */
        init {
            val scale = minOf(bitmap.width / aspectX.toFloat(), bitmap.height / aspectY.toFloat())
            val width = (aspectX * scale).toInt()
            val height = (aspectY * scale).toInt()
            val left = (bitmap.width - width) / 2
            val top = (bitmap.height - height) / 2
            crop = Rect(left, top, left + width, top + height)
            framePaint.style = Paint.Style.STROKE
            framePaint.strokeWidth = 4f
            framePaint.color = Color.WHITE
        }

        /**
         * View pixels per image pixel when the whole image is fitted into the view; onDraw and
         * onTouchEvent share it, so drawn positions and drag distances agree.
         */
        private fun scale() = minOf(width / bitmap.width.toFloat(), height / bitmap.height.toFloat())

        override fun onDraw(canvas: Canvas) {
            val scale = scale()
            // Centres the fitted image, so any spare room is split equally on both sides of the
            // axis that does not fill.
            val left = (width - bitmap.width * scale) / 2
            val top = (height - bitmap.height * scale) / 2
            canvas.drawBitmap(bitmap, null, RectF(left, top, left + bitmap.width * scale, top + bitmap.height * scale), null)
            canvas.drawRect(
                left + crop.left * scale, top + crop.top * scale,
                left + crop.right * scale, top + crop.bottom * scale, framePaint
            )
        }

        /**
         * lastX and lastY are updated on every event, DOWN included, so the first MOVE is measured
         * from where the finger landed.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                val scale = scale()
                // The frame moves by the drag in image pixels and stays inside the image.
                val dx = ((event.x - lastX) / scale).toInt()
                    .coerceIn(-crop.left, bitmap.width - crop.right)
                val dy = ((event.y - lastY) / scale).toInt()
                    .coerceIn(-crop.top, bitmap.height - crop.bottom)
                // Example with the 400×200 image at scale 1: a 390 px drag asks for dx 390 but is
                // clamped to 400 - 300 = 100, leaving the frame flush against the right edge.
                crop.offset(dx, dy)
                invalidate()
            }
            lastX = event.x
            lastY = event.y
            return true
        }
    }
}
