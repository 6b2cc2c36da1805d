/*
 * Runs the frame editor screen: the user's photo is squared to half the screen width and sits over
 * a selectable background with a border overlay. Photo input goes camera or gallery, then the
 * cached photo.jpg, then the crop activity, then back into onActivityResult. There the seekbars
 * and the class-level MatrixTouchListener matrices are reset before the photo is redrawn. Every
 * seekbar change re-renders from the untouched photoBitmap through changeBitmapContrastBrightness
 * and then adjustSaturation, so adjustments never stack. Background changes arrive through the
 * callbacks object or a downloaded image, and ToolbarClickListener toggles the panels and exports
 * the result.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.FileUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import app.photo.editor.common.AppUtils
import app.photo.editor.common.ErrorReporter
import app.photo.editor.common.FrameAdapter
import app.photo.editor.common.MatrixTouchListener

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ixritro.cropimage.CropImage

import kotlinx.android.synthetic.main.activity_second.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

class SecondActivity : AppCompatActivity() {
    /**
     * Request codes that route onActivityResult. PhotoSourceClickListener reads the camera and
     * gallery codes, so all four must stay distinct.
     */
    var cameraRequestCode = 11
    var galleryRequestCode = 12
    var cropRequestCode = 13
    var backgroundRequestCode = 14
    private lateinit var adView: AdView
    lateinit var loadingDialog: Dialog
    /**
     * Unfiltered, scaled source that every render reads from; it is replaced after each crop.
     */
    private lateinit var photoBitmap: Bitmap
    private lateinit var borderBitmap: Bitmap
    private lateinit var touchListener: MatrixTouchListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_second)

            //banner ad
            adView = AdView(this)
            adLayout.addView(adView)
            loadAds()

            //loadingdialog
            val builder = AlertDialog.Builder(this)
            builder.setView(layoutInflater.inflate(R.layout.loadingdialoglayout, null))
            loadingDialog = builder.create()

            // Toolbar buttons are square at one eighth of the screen width; for example, 1080 px
            // gives 135 px.
            val btnWidth=AppUtils.screenWidth/8
            photoBtn.layoutParams.width=btnWidth
            photoBtn.layoutParams.height=btnWidth
            bgBtn.layoutParams.width=btnWidth
            bgBtn.layoutParams.height=btnWidth
            brightBtn.layoutParams.width=btnWidth
            brightBtn.layoutParams.height=btnWidth
            nextBtn.layoutParams.width=btnWidth
            nextBtn.layoutParams.height=btnWidth

            // Both panels start hidden; ToolbarClickListener and setVisible toggle them later.
            frames_Layout.visibility=View.GONE
            brightness_Layout.visibility=View.GONE

            // This runs before any seekbar listener is attached, so setting progress here triggers
            // no render while photoBitmap is still uninitialized.
            setDefaultSeekbarValues()
            borderBitmap = BitmapFactory.decodeResource(resources, R.drawable.photoborder)
            // The background comes from the launching intent's id extra and falls back to bg_01.
            bgframe.setBackgroundResource(intent.getIntExtra("id", R.drawable.bg_01))
            // A photo.jpg left in the cache from an earlier pass is shown at once. Otherwise a
            // transparent placeholder keeps photoBitmap initialized so the seekbar handlers can
            // run; the border image is not set in that case.
            if (File("${cacheDir.absolutePath}/photo.jpg").exists()) {
                photoBitmap = BitmapFactory.decodeFile("${cacheDir.absolutePath}/photo.jpg")
                val width = AppUtils.screenWidth
                // The photo is forced square regardless of its aspect ratio; on a 1080 px wide
                // screen it becomes 540×540.
                photoBitmap = Bitmap.createScaledBitmap(photoBitmap, width / 2, width / 2, true)
                // Progress is mapped to filter factors: contrast = progress/25, brightness =
                // progress as a raw offset, saturation = progress/20. At the default of 25 this
                // gives contrast 1.0, brightness +25 and saturation 1.25; at 100 it gives 4.0,
                // +100 and 5.0.
                photo.setImageBitmap(changeBitmapContrastBrightness(photoBitmap,(contrastseekbar.progress / 25f), brightseekbar.progress.toFloat(),saturationseekbar.progress/20f))
                borderBitmap= Bitmap.createScaledBitmap(
                    borderBitmap,
                    width / 2,
                    width / 2,
                    true
                )
                border.setImageBitmap(borderBitmap)
            } else {
                photoBitmap = BitmapFactory.decodeResource(resources, R.drawable.transparent_25x25)
                photo.setImageBitmap(photoBitmap)
            }

            //touch listener for photo editing
            touchListener = MatrixTouchListener(this, callbacks)
            photo.setOnTouchListener(touchListener)
            // The matrices live on the MatrixTouchListener class rather than the instance, so they
            // are reset here to discard any transform left over from earlier use.
            MatrixTouchListener.matrix = Matrix()
            MatrixTouchListener.savedMatrix = Matrix()

            //frames recycler view
            frameRecyclerview.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            frameRecyclerview.adapter = FrameAdapter(this, callbacks)

            //seekbars listeners
            brightseekbar.max=100
            // All three seekbar handlers are identical. Each re-renders from photoBitmap with the
            // current values of all three bars, not just the one that moved.
            brightseekbar.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    photo.setImageBitmap(changeBitmapContrastBrightness(photoBitmap,(contrastseekbar.progress / 25f), brightseekbar.progress.toFloat(), saturationseekbar.progress/20f))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }

            })
            contrastseekbar.max=100
            contrastseekbar.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    photo.setImageBitmap(changeBitmapContrastBrightness(photoBitmap,(contrastseekbar.progress / 25f), brightseekbar.progress.toFloat(), saturationseekbar.progress/20f))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }

            })
            saturationseekbar.max=100
            saturationseekbar.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    photo.setImageBitmap(changeBitmapContrastBrightness(photoBitmap,(contrastseekbar.progress / 25f), brightseekbar.progress.toFloat(), saturationseekbar.progress/20f))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                }

            })

            //button click listeners
            photoBtn.setOnClickListener(ToolbarClickListener(0,this))
            // Together with photoBtn above, indices 0 to 3 select photo, backgrounds, adjustments
            // and export in ToolbarClickListener.
            bgBtn.setOnClickListener(ToolbarClickListener(1,this))
            brightBtn.setOnClickListener(ToolbarClickListener(2,this))
            nextBtn.setOnClickListener(ToolbarClickListener(3,this))

            // The source dialog opens on every creation, so the user is asked for a photo
            // immediately.
            showPhotoSelectionDialog()

        }catch (e:Exception){
            ErrorReporter().execute("SecondActivity-onCreate",e.localizedMessage)
        }
    }

    //function to load banner ad
    fun loadAds() {
        adView.adUnitId = resources.getString(R.string.admob_bannerid)
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // When called from onCreate the container is not laid out yet and its width is 0, so the
        // full display width is used instead.
        var adWidthPixels = adLayout.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // The adaptive banner size takes dp; for example, 1080 px at density 2.75 gives 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        val adSize: AdSize = AdSize.getCurrentOrientationBannerAdSize(this, adWidth)
        adView.setAdSize(adSize)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * This is a property initializer, so it is set during construction, before onCreate passes it
     * to MatrixTouchListener and FrameAdapter.
     */
    private val callbacks: FrameSelectionListener = object : FrameSelectionListener {
        override fun onFrameSelected(drawableId: Int) {
            try {
                bgframe.setBackgroundResource(drawableId)
            } catch (e: Exception) {
                ErrorReporter().execute("SecondActivity - frameSelectedClick", e.localizedMessage)
            }

        }

        // Copies whatever matrix the caller reports onto the border view, so the border carries
        // the same transform.
        override fun onMatrixChanged(matrix: Matrix) {
            try {
                border.imageMatrix = matrix
            } catch (e: Exception) {
                ErrorReporter().execute("SecondActivity - setMatrix", e.localizedMessage)
            }
        }

        // The result comes back to onActivityResult under backgroundRequestCode, which reads a
        // bgurl extra from it.
        override fun onMoreBackgrounds() {
            try {
                startActivityForResult(
                    Intent(
                        this@SecondActivity,
                        CategoryActivity::class.java
                    ), backgroundRequestCode
                )

            } catch (e: Exception) {
                ErrorReporter().execute("SecondActivity - moreBgs", e.localizedMessage)
            }
        }

        // Whichever way the border goes, both panels are closed.
        override fun setVisible(visible: Boolean) {
            try {
                if (visible) {
                    border.visibility = View.VISIBLE
                } else {
                    border.visibility = View.GONE
                }
                frames_Layout.visibility = View.GONE
                brightness_Layout.visibility = View.GONE
            } catch (e: Exception) {
                ErrorReporter().execute("SecondActivity - setVisibleClick", e.localizedMessage)
            }
        }
    }

    //function to set seekbar values to default
    fun setDefaultSeekbarValues() {
        try {
            // Sets the values on a 0 to 100 scale. Once the listeners are attached, each bar whose
            // value actually changes fires a render.
            brightseekbar.progress = 25
            contrastseekbar.progress = 25
            saturationseekbar.progress = 25
        } catch (e: Exception) {
            ErrorReporter().execute("SecondActivity - setDefaultSeekbarValues", e.localizedMessage)
        }
    }

    //function to show dialog for selecting photo using camera or gallery
    fun showPhotoSelectionDialog(){
        // A new dialog is built on each call. Each PhotoSourceClickListener gets it so it can
        // dismiss it after launching.
        try {
            val builder = AlertDialog.Builder(this)
            val dialogLayout = layoutInflater.inflate(R.layout.photodialoglayout, null)
            builder.setView(dialogLayout)
            val dialog = builder.create()

            val cameraBtn: Button = dialogLayout.findViewById(R.id.camerabtn)
            val galleryBtn: Button = dialogLayout.findViewById(R.id.gallerybtn)
            cameraBtn.setOnClickListener(PhotoSourceClickListener(0,this,dialog))
            galleryBtn.setOnClickListener(PhotoSourceClickListener(1,this,dialog))

            dialog.show()

        }catch (e:Exception){
            ErrorReporter().execute("SecondActivity - showPhotoSelectionDialog",e.localizedMessage)
        }
    }

    //function to crop selected image from gallery or camera
    fun startCrop() {
        try {
            // The crop result handler reloads this same photo.jpg, so the crop activity gets its
            // path as image-path. The scale flag and 1:1 aspect extras ask for a square crop,
            // which matches the square scaling applied afterwards.
            val file: File = File("${cacheDir.absolutePath}/photo.jpg")
            if (!file.exists()) {
                file.createNewFile()
            }
            val intent = Intent(this, CropImage::class.java)
            intent.putExtra("image-path", file.absolutePath)
            intent.putExtra("scale", true)
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            startActivityForResult(intent, cropRequestCode)
        }catch (e:Exception){
            e.printStackTrace()
            ErrorReporter().execute("SecondActivity-crop", e.localizedMessage)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored entirely.
        if (resultCode== Activity.RESULT_OK){
            try {
                if (requestCode == galleryRequestCode) {
                    try {
                        val file = File("${cacheDir.absolutePath}/photo.jpg")
                        if (!file.exists()) {
                            file.createNewFile()
                        }
                        // Copies the picked content into photo.jpg so the gallery and camera paths
                        // meet at the same file before cropping. The nested use blocks close both
                        // streams.
                        val inputStream = contentResolver.openInputStream(data!!.data as Uri) as InputStream
                        inputStream.use { FileOutputStream(file).use { outStream ->
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                FileUtils.copy(inputStream, outStream)
                            } else {
                                AppUtils().copyStream(inputStream, outStream)
                            }
                        } }

                        startCrop()
                    }catch (e:Exception){
                        ErrorReporter().execute("SecondActivity - onactivityresult-gallery",e.localizedMessage)

                    }
                }else if (requestCode==cameraRequestCode){
                    // The camera already wrote into photo.jpg through EXTRA_OUTPUT, so it goes
                    // straight to cropping.
                    startCrop()
                }else if (requestCode==cropRequestCode){
                    try {
                        // The returned path is only checked for presence: a missing extra returns
                        // without touching the photo. The image itself is read from the fixed
                        // cache path.
                        data!!.getStringExtra("image-path")
                            ?: return

                        // Seekbars and touch matrices go back to their defaults before the new
                        // photo is decoded. With listeners attached, a changed bar re-renders the
                        // previous photoBitmap first.
                        setDefaultSeekbarValues()

                        MatrixTouchListener.matrix = Matrix()
                        MatrixTouchListener.savedMatrix = Matrix()

                        photoBitmap = BitmapFactory.decodeFile("${cacheDir.absolutePath}/photo.jpg")
                        val width = AppUtils.screenWidth
                        photoBitmap = Bitmap.createScaledBitmap(photoBitmap, width / 2, width / 2, true)


                        photo.setImageBitmap(changeBitmapContrastBrightness(photoBitmap, (contrastseekbar.progress / 25f), brightseekbar.progress.toFloat(), saturationseekbar.progress/20f))

                        // After the first pass borderBitmap is already half the width, so this
                        // rescale keeps its size. It still sets the border for the case where
                        // onCreate found no photo.
                        borderBitmap= Bitmap.createScaledBitmap(
                            borderBitmap,
                            width / 2,
                            width / 2,
                            true
                        )
                        border.setImageBitmap(borderBitmap)
                    }catch (e:Exception){
                        e.printStackTrace()
                        ErrorReporter().execute("SecondActivity-onactivityresut-REQUEST_CODE_CROP_IMAGE ", e.localizedMessage)
                    }
                }else if (requestCode==backgroundRequestCode){
                    try {
                        // The dialog stays up until the main-thread coroutine below finishes and
                        // dismisses it.
                        loadingDialog.show()
                        // Download and decode run on GlobalScope's default dispatcher. A null
                        // result means the fetch or the decode failed.
                        val deferred = GlobalScope.async {
                            var bitmap:Bitmap?=null
                            val url = URL(data?.getStringExtra("bgurl"))
                            try {
                                bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
                            }catch (e:IOException) {
                                ErrorReporter().execute("SecondActivity - URL.toBitmap()1",e.localizedMessage)
                            }catch (e:Exception){
                                ErrorReporter().execute("SecondActivity - URL.toBitmap()2",e.localizedMessage)
                            }
                            return@async bitmap
                        }
                        // The result is applied on Main because views can only be touched there.
                        // Neither coroutine is tied to the activity's lifecycle.
                        GlobalScope.launch (Dispatchers.Main){
                            val bg=deferred.await()
                            if (bg!=null){
                                try {
                                    bgframe.background=BitmapDrawable(resources, bg)
                                }
                                catch (e:Exception){
                                    loadingDialog.dismiss()
                                    ErrorReporter().execute("SecondActivity-bitmap to bitmapdrawable ", e.localizedMessage)
                                    Toast.makeText(this@SecondActivity, "Failed to load try again.", Toast.LENGTH_LONG).show()
                                }
                            }else{
                                Toast.makeText(
                                    this@SecondActivity,
                                    "Check your internet connection and try again.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            loadingDialog.dismiss()
                        }
                    }catch (e: Exception){
                        loadingDialog.dismiss()
                        e.printStackTrace()
                        ErrorReporter().execute("SecondActivity-onactivityresut-REQUEST_CODE_FOR_STORE_BG_IMAGE ", e.localizedMessage)
                    }
                }
            }catch (e: Exception){
                ErrorReporter().execute("SecondActivity-onActivityResult",e.localizedMessage)
            }
        }
    }

    //function to adjust color saturation in bitmap
    fun adjustSaturation(bitmap: Bitmap?, saturation: Float):Bitmap{
        // Draws the input through ColorMatrix.setSaturation into a new bitmap of the same size and
        // config. A value of 0 gives grayscale, 1 leaves colors as they are, and higher values
        // intensify them; the seekbar default gives 1.25.
        var adjustedBitmap:Bitmap? = null
        try {
            adjustedBitmap = Bitmap.createBitmap(bitmap!!.width, bitmap.height, bitmap.config)
            val canvas = Canvas(adjustedBitmap)
            val paint = Paint()
            val saturationMatrix = ColorMatrix()
            saturationMatrix.setSaturation(saturation)
            val saturationFilter = ColorMatrixColorFilter(saturationMatrix)
            paint.colorFilter = saturationFilter
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        } catch (e: Exception) {
            ErrorReporter().execute("SecondActivity - adjustSatur",e.localizedMessage)

        }
        return adjustedBitmap as Bitmap
    }

    /**
     * Scales R, G and B by contrast and adds brightness to each on the 0 to 255 channel scale,
     * leaving alpha untouched; the result then goes through adjustSaturation. Contrast scales
     * around 0 rather than mid-gray, so raising it also brightens. For example, with the defaults
     * a channel value of 100 becomes 100*1.0+25 = 125 before saturation.
     */
    fun changeBitmapContrastBrightness(bmp: Bitmap?, contrast: Float, brightness: Float,saturation: Float): Bitmap {
        try {
            val cm = ColorMatrix(
                floatArrayOf(
                    contrast, 0f, 0f, 0f, brightness,
                    0f, contrast, 0f, 0f, brightness,
                    0f, 0f, contrast, 0f, brightness,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            val ret = Bitmap.createBitmap(bmp!!.width, bmp.height, bmp.config)
            val canvas = Canvas(ret)
            val paint = Paint()
            paint.colorFilter = ColorMatrixColorFilter(cm)
            canvas.drawBitmap(bmp, 0f, 0f, paint)

            return adjustSaturation(ret,saturation)

        }catch (e:Exception){
            ErrorReporter().execute("SecondActivity - changeBitmapContrastBrightness",e.localizedMessage)
            // On failure the unfiltered input is still passed through saturation.
            return adjustSaturation(bmp, saturation)
        }
    }

    /**
     * The callbacks property implements this, and the activity hands that one object to both
     * FrameAdapter and MatrixTouchListener.
     */
    interface FrameSelectionListener {
        fun onMoreBackgrounds()
        fun onFrameSelected(drawableId:Int)
        fun onMatrixChanged(matrix:Matrix)
        fun setVisible(visible:Boolean)
    }
}
