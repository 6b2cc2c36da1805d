/*
 * Turns touches on the photo into a Matrix. The gesture's starting state is saved when the first
 * or second finger goes down, and each move rebuilds the matrix from that saved copy plus one
 * translate or one scale, so rounding never piles up. Both matrices live in the companion object,
 * so every instance shares them and they last for the life of the process. After every event,
 * whatever its kind, the matrix is applied to the view and passed to the listener.
 */
package app.photo.editor.common

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.ixritro.photoframes.diwaliphotoeditor.SecondActivity

import kotlin.math.hypot

/**
 * One finger drags the photo and two fingers pinch-zoom it about their midpoint. Every change is
 * set as the touched ImageView's matrix and handed to the listener, so the border follows.
 */
class MatrixTouchListener(context: Context, private val listener: SecondActivity.FrameSelectionListener) :
    View.OnTouchListener {
    private var mode = NONE
    private val start = PointF()
    private val mid = PointF()
    private var oldDist = 1f

    /**
     * Every action falls through to the lines below, so DOWN and UP also reapply the matrix and
     * notify the listener; the view must be an ImageView, as the cast assumes.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                savedMatrix.set(matrix)
                start.set(event.x, event.y)
                mode = DRAG
                listener.setVisible(true)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // When the fingers are too close, mode stays DRAG and the first finger keeps
                // dragging; otherwise the saved matrix is refreshed, so the zoom builds on any
                // drag done so far.
                oldDist = spacing(event)
                // Fingers closer than 10 px are too close to measure a zoom from.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix)
                    mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2)
                    mode = ZOOM
                }
            }
            // Lifting any finger ends the gesture, and the finger left down does nothing until a
            // new first-finger DOWN.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> mode = NONE
            MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                // The offset is measured from the DOWN point, not the last move: DOWN at (50, 50)
                // and a move to (80, 90) give a translation of (30, 40) on top of the saved
                // matrix.
                matrix.set(savedMatrix)
                matrix.postTranslate(event.x - start.x, event.y - start.y)
            } else if (mode == ZOOM) {
                // Scale is the current finger spacing over the spacing at pinch start: 100 px
                // growing to 200 px gives 2, and about mid (150, 100) the translation becomes 150
                // - 2·150 = -150 and 100 - 2·100 = -100.
                val scale = spacing(event) / oldDist
                matrix.set(savedMatrix)
                matrix.postScale(scale, scale, mid.x, mid.y)
            }
        }
        (view as ImageView).imageMatrix = matrix
        listener.onMatrixChanged(matrix)
        return true
    }

    private fun spacing(event: MotionEvent): Float {
        return hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
    }

    companion object {
        private const val NONE = 0
        private const val DRAG = 1
        private const val ZOOM = 2
        var matrix = Matrix()
        var savedMatrix = Matrix()
    }
}
