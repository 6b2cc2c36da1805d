/*
 * Handles the four toolbar buttons of SecondActivity, keyed by index. Index 0 reopens the
 * photo-source dialog, and 1 and 2 toggle the backgrounds and adjustment panels, each closing the
 * other so at most one is open. Index 3 closes both panels, draws layoutforsaving into an
 * ARGB_8888 bitmap, writes it as a JPEG at quality 75 to tempsave1.jpg in the cache, and opens
 * DrawActivity.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.view.View

import app.photo.editor.common.ErrorReporter

import kotlinx.android.synthetic.main.activity_second.*

import java.io.File
import java.io.FileOutputStream

class ToolbarClickListener(private val index:Int, private val activity: SecondActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        when(index){
            0->{
                activity.showPhotoSelectionDialog()
                activity.frames_Layout.visibility=View.GONE
                activity.brightness_Layout.visibility=View.GONE
            }
            1->{
                if (activity.frames_Layout.visibility==View.VISIBLE){
                    activity.frames_Layout.visibility=View.GONE
                }else{
                    activity.frames_Layout.visibility=View.VISIBLE
                }
                activity.brightness_Layout.visibility=View.GONE

            }
            2->{
                if (activity.brightness_Layout.visibility==View.VISIBLE){
                    activity.brightness_Layout.visibility=View.GONE
                }else{
                    activity.brightness_Layout.visibility=View.VISIBLE
                }
                activity.frames_Layout.visibility=View.GONE
            }
            3->{
                activity.frames_Layout.visibility=View.GONE
                activity.brightness_Layout.visibility=View.GONE
                try {
                    // The bitmap uses the view's current laid-out size; a zero width or height
                    // makes createBitmap throw, which lands in the catch.
                    val bitmap = Bitmap.createBitmap(activity.layoutforsaving.width, activity.layoutforsaving.height, Bitmap.Config.ARGB_8888)
                    activity.layoutforsaving.draw(Canvas(bitmap))

                    val tempFile = File("${activity.cacheDir.absolutePath}/tempsave1.jpg")
                    // use closes the stream even if compress throws.
                    FileOutputStream(tempFile).use { imageout ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, imageout)
                        imageout.flush()
                    }
                    // The intent carries no extras, so the image is left only at the fixed cache
                    // path above.
                    activity.startActivity(Intent(activity,DrawActivity::class.java))
                }catch(e:Exception){
                    ErrorReporter().execute("SecondActivity - save",e.localizedMessage)
                }
            }
        }
    }

}
