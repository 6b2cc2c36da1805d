/*
 * Builds the frame picker's cells in code. Positions 0 to 3 show the four frame drawables, and
 * position 4, one past the array, is the "More" cell. Each bind sets the cell's text, background
 * and click action afresh. Clicks go straight to the listener and are not handled here.
 */
package app.photo.editor.common

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixritro.photoframes.diwaliphotoeditor.R
import com.ixritro.photoframes.diwaliphotoeditor.SecondActivity

/**
 * One square item per frame drawable, then "More". A frame hands its drawable id to the listener;
 * "More" asks for the store's backgrounds.
 */
class FrameAdapter(private val context: Context, private val listener: SecondActivity.FrameSelectionListener) :
    RecyclerView.Adapter<FrameAdapter.FrameHolder>() {
    /**
     * This order is both the order on screen and the id handed to onFrameSelected; adding an entry
     * adds a cell and moves "More" one place along.
     */
    private val frames = intArrayOf(R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03, R.drawable.bg_04)

    class FrameHolder(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameHolder {
        // 64 dp converted to pixels, e.g. 128 at density 2; the margins below are raw pixels.
        val size = (64 * context.resources.displayMetrics.density).toInt()
        val view = TextView(context)
        val params = RecyclerView.LayoutParams(size, size)
        params.setMargins(4, 4, 4, 4)
        view.layoutParams = params
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.WHITE)
        return FrameHolder(view)
    }

    /**
     * Holders are recycled, so each branch must reset the text, background and listener, or a
     * reused cell would keep the last item's.
     */
    override fun onBindViewHolder(holder: FrameHolder, position: Int) {
        if (position < frames.size) {
            holder.view.text = ""
            holder.view.setBackgroundResource(frames[position])
            holder.view.setOnClickListener { listener.onFrameSelected(frames[position]) }
        } else {
            holder.view.text = "More"
            holder.view.setBackgroundColor(Color.DKGRAY)
            holder.view.setOnClickListener { listener.onMoreBackgrounds() }
        }
    }

    override fun getItemCount() = frames.size + 1
}
