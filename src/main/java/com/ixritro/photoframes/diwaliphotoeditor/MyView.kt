/*
 * A finger-painting view that turns touch strokes into paths and draws them onto an off-screen
 * ARGB bitmap the size of the view, which onDraw then copies to the screen. Each stroke is drawn
 * with two paints: a thin white core and a wider, blurred halo whose colour steps through a fixed
 * list on each accepted move. The static DrawActivity.brushStyle decides how the two paths are
 * built, which path each paint strokes and in what order. The apply and init methods change
 * widths, turn on erasing or replace whole Paint objects between strokes. onSizeChanged must
 * create the bitmap and canvas before any draw or touch, since both are dereferenced with !!.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.EmbossMaskFilter
import android.graphics.MaskFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import app.photo.editor.common.ErrorReporter
import kotlin.math.abs

class MyView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    var mainContext: Context = context
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    /**
     * mPath carries the core stroke, and for styles 0, 2 and 5 to 8 the halo too; mPath2 is the
     * halo path for styles 1 and 3. touchStart starts both at the same point.
     */
    private var mPath: Path = Path()
    private var mPath2: Path = Path()
    var colorIndex = 0
    /**
     * Incremented on every ACTION_MOVE, even moves below the 4-pixel threshold, and never reset in
     * this class.
     */
    var moveCount = 0
    /**
     * Seven entries with RED at both ends, indexed through colorIndex by cycleColor.
     */
    private val colors = intArrayOf(
        Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED
    )
    /**
     * Dither-only paint, used just to copy the off-screen bitmap to the screen.
     */
    private var mBitmapPaint: Paint? = null
    private var mEmboss: MaskFilter? = null
    var mBlur: MaskFilter? = null
    private var mPaint: Paint? = null
    private var mPaint2: Paint? = null
    /**
     * Last accepted touch point, where the next curve segment starts.
     */
    private var mX = 0f
    private var mY = 0f


    /**
     * colorIndex runs from 0 to 6 and wraps to 0 once it reaches colors.size - 1, so
     * colors[colorIndex] never goes out of range. From 5 it steps to 6, the second RED, and then
     * to 0, which is RED again.
     */
    private fun cycleColor() {
        if (colorIndex >= colors.size - 1) colorIndex = 0
        else ++colorIndex
    }

    /**
     * Clears any eraser mode, restores full opacity and sets the core width to 12 and the halo
     * width to 20.
     */
    fun applyNormalBrush() {
        mPaint!!.xfermode = null
        mPaint!!.alpha = 0xFF
        mBlur = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
        mPaint!!.strokeWidth = 12f
        mPaint2!!.xfermode = null
        mPaint2!!.alpha = 0xFF
        mBlur = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
        mPaint2!!.strokeWidth = 20f
    }

    /**
     * With CLEAR on both paints, later strokes set the bitmap pixels they cover to transparent
     * instead of painting, until applyNormalBrush or an init method replaces the mode or the
     * paints.
     */
    fun applyEraser() {
        mPaint!!.xfermode = null
        mPaint!!.alpha = 0xFF
        mPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        mPaint2!!.xfermode = null
        mPaint2!!.alpha = 0xFF
        mPaint2!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * Changes only the core paint, to width 32; the halo keeps its current width and mode.
     */
    fun applyWideBrush() {
        mPaint!!.xfermode = null
        mPaint!!.alpha = 0xFF
        mBlur = BlurMaskFilter(28f, BlurMaskFilter.Blur.NORMAL)
        mPaint!!.strokeWidth = 32f
    }

    /**
     * A true argument replaces the halo with a new unblurred 10-pixel paint, dropping any colour,
     * mode or width set earlier; false does nothing.
     */
    fun initHaloPaint(bl: Boolean) {
        if (bl) {
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
        }
    }

    /**
     * Same as initHaloPaint, but the new halo uses the emboss filter built in init.
     */
    fun initHaloPaintEmboss(bl: Boolean) {
        if (bl) {
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
            mPaint2!!.maskFilter = mEmboss
        }
    }

    fun initHaloPaintPlain(bl: Boolean) {
        if (bl) {
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
        }
    }

    /**
     * A true argument rebuilds both paints with the same settings the init block uses, which also
     * cancels any eraser or width changes.
     */
    fun initBothPaints(bl: Boolean) {
        if (bl) {
            mPaint = Paint()
            mPaint!!.isAntiAlias = true
            mPaint!!.isDither = true
            mPaint!!.style = Paint.Style.STROKE
            mPaint!!.strokeJoin = Paint.Join.ROUND
            mPaint!!.strokeCap = Paint.Cap.ROUND
            mPaint!!.strokeWidth = 5f
            mPaint!!.color = Color.WHITE
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
            mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
        }
    }

    fun initBothPaintsBlur(bl: Boolean) {
        if (bl) {
            mPaint = Paint()
            mPaint!!.isAntiAlias = true
            mPaint!!.isDither = true
            mPaint!!.style = Paint.Style.STROKE
            mPaint!!.strokeJoin = Paint.Join.ROUND
            mPaint!!.strokeCap = Paint.Cap.ROUND
            mPaint!!.strokeWidth = 5f
            mPaint!!.color = Color.WHITE
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
            mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
        }
    }

    fun initHaloPaintEmbossAlt(bl: Boolean) {
        if (bl) {
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
            mPaint2!!.maskFilter = mEmboss
        }
    }

    fun initBothPaintsBlurAlt(bl: Boolean) {
        if (bl) {
            mPaint = Paint()
            mPaint!!.isAntiAlias = true
            mPaint!!.isDither = true
            mPaint!!.style = Paint.Style.STROKE
            mPaint!!.strokeJoin = Paint.Join.ROUND
            mPaint!!.strokeCap = Paint.Cap.ROUND
            mPaint!!.strokeWidth = 5f
            mPaint!!.color = Color.WHITE
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
            mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
        }
    }

    /**
     * A true argument rebuilds both paints as in initBothPaints. false still rebuilds the halo,
     * without blur, and leaves the core paint untouched.
     */
    fun initPaintsOrHaloPaint(bl: Boolean) {
        if (bl) {
            mPaint = Paint()
            mPaint!!.isAntiAlias = true
            mPaint!!.isDither = true
            mPaint!!.style = Paint.Style.STROKE
            mPaint!!.strokeJoin = Paint.Join.ROUND
            mPaint!!.strokeCap = Paint.Cap.ROUND
            mPaint!!.strokeWidth = 5f
            mPaint!!.color = Color.WHITE
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
            mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
        } else {
            mPaint2 = Paint()
            mPaint2!!.isAntiAlias = true
            mPaint2!!.isDither = true
            mPaint2!!.style = Paint.Style.STROKE
            mPaint2!!.strokeJoin = Paint.Join.ROUND
            mPaint2!!.strokeCap = Paint.Cap.ROUND
            mPaint2!!.strokeWidth = 10f
        }
    }

    /**
     * Copies the bitmap to the screen, then strokes the current path onto the off-screen canvas,
     * not the screen canvas, so that stroke shows up in the bitmap on the next redraw.
     */
    public override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(bitmap!!, 0f, 0f, mBitmapPaint)
        // Styles 0 to 3 stroke the halo first so the white core stays on top. Styles 5, 7 and 8
        // draw the core first. Any other style draws no path here.
        when (DrawActivity.brushStyle) {
            0, 2 -> {
                this.canvas!!.drawPath(mPath, mPaint2!!)
                this.canvas!!.drawPath(mPath, mPaint!!)
            }
            1, 3 -> {
                this.canvas!!.drawPath(mPath2, mPaint2!!)
                this.canvas!!.drawPath(mPath, mPaint!!)
            }
            5, 7,8 -> {
                this.canvas!!.drawPath(mPath, mPaint!!)
                this.canvas!!.drawPath(mPath, mPaint2!!)
            }
        }
    }

    /**
     * Clears both paths so each touch-down starts a new stroke, and records the start point for
     * the first move.
     */
    private fun touchStart(x: Float, y: Float) {
        mPath.reset()
        mPath2.reset()
        mPath.moveTo(x, y)
        mPath2.moveTo(x, y)
        mX = x
        mY = y
    }

    /**
     * Adds a smoothed segment, applies the style's path edits, strokes onto the bitmap and moves
     * to the next colour.
     */
    private fun touchMove(x: Float, y: Float) {
        moveCount++
        val dx = abs(x - mX)
        val dy = abs(y - mY)
        // Moves under 4 pixels on both axes are ignored and mX/mY stay put. From (100,100), a move
        // to (102,103) is dropped, and a later move to (104,101) is measured from (100,100) and
        // accepted, since dx is 4.
        if (dx >= 4 || dy >= 4) {
            // Curves toward the midpoint, using the previous point as control. In the example
            // above the segment ends at (102,100.5), which smooths the corners between samples.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
            mPath2.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
            mX = x
            mY = y

            if (DrawActivity.brushStyle==2)
            {
                // mX and mY already equal x and y here, so this moves mPath's pen to (0,0).
                // Drawing then starts a new contour, and the straight lineTo used by other styles
                // is skipped.
                mPath.moveTo(mX-x, mY-y)
            }
            else if (DrawActivity.brushStyle==3)
            {
                // Starts a new contour at the current point and adds a zero-length line there.
                // mPath2 also restarts at that point.
                mPath.moveTo(mX, mY)
                mPath.lineTo(mX, mY)
                mPath2.moveTo(mX, mY)
            }
            else
            {
                // Straight line from the curve's midpoint to the real touch point, so the path
                // reaches the finger.
                mPath.lineTo(mX, mY)
            }
            mPath2.lineTo(mX, mY)
            // Stroke the segment for the selected brush style and advance the colour cycle
            when (DrawActivity.brushStyle) {
                // mPath is never reset during the move, so each accepted move restrokes the whole
                // stroke so far with the halo's new colour and a fresh blur.
                0 -> {
                    canvas!!.drawPath(mPath, mPaint2!!)
                    canvas!!.drawPath(mPath, mPaint!!)
                    cycleColor()
                    mPaint2!!.color = colors[colorIndex]
                    mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
                    mPath.moveTo(mX, mY)
                }
                // mPath2 is reset after each segment, so the halo covers only the newest piece, in
                // its own colour, while the core keeps growing.
                1 -> {
                    canvas!!.drawPath(mPath2, mPaint2!!)
                    canvas!!.drawPath(mPath, mPaint!!)
                    cycleColor()
                    mPaint2!!.color = colors[colorIndex]
                    mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
                    mPath2.reset()
                    mPath2.moveTo(mX, mY)
                }
                2 -> {
                    canvas!!.drawPath(mPath, mPaint2!!)
                    canvas!!.drawPath(mPath, mPaint!!)
                    cycleColor()
                    mPaint2!!.color = colors[colorIndex]
                    mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
                    mPath.moveTo(mX, mY)
                }
                3 -> {
                    canvas!!.drawPath(mPath2, mPaint2!!)
                    canvas!!.drawPath(mPath, mPaint!!)
                    cycleColor()
                    mPaint2!!.color = colors[colorIndex]
                    mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
                    mPath.moveTo(mX, mY)
                    mPath2.reset()
                    mPath2.moveTo(mX, mY)
                }
                // Resetting mPath means each move draws only its own short segment, core first and
                // halo on top, so colours stay per segment.
                5 -> {
                    canvas!!.drawPath(mPath, mPaint!!)
                    canvas!!.drawPath(mPath, mPaint2!!)
                    cycleColor()
                    mPaint2!!.color = colors[colorIndex]
                    mPath.reset()
                    mPath.moveTo(mX, mY)
                }
                6 -> {
                    canvas!!.drawPath(mPath, mPaint!!)
                    canvas!!.drawPath(mPath, mPaint2!!)
                    cycleColor()
                    mPaint2!!.color = colors[colorIndex]
                    mPath.reset()
                    mPath.moveTo(mX, mY)
                }
                // Both paints take the new colour, and the paths are not reset, so the whole
                // stroke is repainted in it.
                7,8 -> {
                    canvas!!.drawPath(mPath, mPaint!!)
                    canvas!!.drawPath(mPath, mPaint2!!)
                    cycleColor()
                    mPaint!!.color = colors[colorIndex]
                    mPaint2!!.color = colors[colorIndex]
                }
            }
        }
    }


    /**
     * Closes the stroke at the last accepted point, strokes it with the style's paint order and
     * clears both paths. Style 6 is not listed, so it gets no final stroke here.
     */
    private fun touchUp() {
        mPath.lineTo(mX, mY)
        mPath2.lineTo(mX, mY)
        when (DrawActivity.brushStyle) {
            5, 7,8 -> {
                canvas!!.drawPath(mPath, mPaint!!)
                canvas!!.drawPath(mPath, mPaint2!!)
            }
            0, 2 -> {
                canvas!!.drawPath(mPath, mPaint2!!)
                canvas!!.drawPath(mPath, mPaint!!)
            }
            1, 3 -> {
                canvas!!.drawPath(mPath2, mPaint2!!)
                canvas!!.drawPath(mPath, mPaint!!)
            }
        }
        mPath.reset()
        mPath2.reset()
    }

    /**
     * Uses event.action directly, so only plain down, move and up events are handled. Other
     * actions, such as cancel, leave the paths as they are until the next down.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStart(x, y)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(x, y)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                touchUp()
                invalidate()
            }
        }
        // Returning true for every event keeps this view receiving the move and up events of the
        // gesture.
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        try {
            // A new blank bitmap is made on each size change, so earlier drawing is discarded. A
            // zero width or height makes createBitmap throw.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap as Bitmap)
        } catch (e: Exception) {
            ErrorReporter().execute("MyView - onSizeChanged", e.localizedMessage)
        }
    }

    /**
     * Runs after the field initializers, so mEmboss exists before any emboss init method is
     * called. Core is white at width 5; halo is width 10 with a 10-pixel blur.
     */
    init {
        mPaint = Paint()
        mPaint!!.isAntiAlias = true
        mPaint!!.isDither = true
        mPaint!!.style = Paint.Style.STROKE
        mPaint!!.strokeJoin = Paint.Join.ROUND
        mPaint!!.strokeCap = Paint.Cap.ROUND
        mPaint!!.strokeWidth = 5f
        mPaint!!.color = Color.WHITE
        mPaint2 = Paint()
        mPaint2!!.isAntiAlias = true
        mPaint2!!.isDither = true
        mPaint2!!.style = Paint.Style.STROKE
        mPaint2!!.strokeJoin = Paint.Join.ROUND
        mPaint2!!.strokeCap = Paint.Cap.ROUND
        mPaint2!!.strokeWidth = 10f
        mPaint2!!.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
        // Light from direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5, the argument
        // order of EmbossMaskFilter.
        mEmboss = EmbossMaskFilter(floatArrayOf(1f, 1f, 1f), 0.4f, 6f, 3.5f)
        mBlur = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
        mBitmapPaint = Paint(Paint.DITHER_FLAG)
    }
}
