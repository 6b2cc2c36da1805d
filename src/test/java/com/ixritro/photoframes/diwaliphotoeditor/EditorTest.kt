/*
 * Exercises SecondActivity under Robolectric: the launch layout, the camera and gallery paths from
 * the photo dialog into CropImage, the crop result, the adjustment seekbars, the toolbar panels
 * and the save on Next. Results from started activities are fed back with receiveResult. What the
 * editor shows is read from the photo ImageView's bitmap and from the cached photo.jpg.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar

import androidx.core.content.FileProvider

import app.photo.editor.common.AppUtils
import com.ixritro.cropimage.CropImage

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    /**
     * These shorthands throw a NullPointerException when a view is missing, so a lost id fails at
     * the lookup.
     */
    private fun SecondActivity.view(id: Int): View = findViewById(id)!!
    private fun SecondActivity.seek(id: Int) = findViewById<SeekBar>(id)!!
    /**
     * The photo currently shown, read as a bitmap so tests can compare its identity, size or
     * pixels.
     */
    private fun SecondActivity.shown() = (findViewById<ImageView>(R.id.photo)!!.drawable as BitmapDrawable).bitmap
    private fun SecondActivity.photoFile() = File(cacheDir, "photo.jpg")
    /**
     * Clicks a view inside the most recently created dialog, which is the photo picker at launch.
     */
    private fun clickInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)!!.performClick()

    @Test
    fun opensEditorWithFrameSquareButtonsAndPhotoDialog() {
        val activity = launchEditor()
        // Each toolbar button is expected to be a square one eighth of the screen width.
        val side = AppUtils.screenWidth / 8
        assertTrue(side > 0)
        for (id in intArrayOf(R.id.photoBtn, R.id.bgBtn, R.id.brightBtn, R.id.nextBtn)) {
            assertEquals(side, activity.view(id).width)
            assertEquals(side, activity.view(id).height)
        }
        assertEquals(View.GONE, activity.view(R.id.frames_Layout).visibility)
        assertEquals(View.GONE, activity.view(R.id.brightness_Layout).visibility)
        val background = (activity.view(R.id.bgframe).background as BitmapDrawable).bitmap
        // The background starts as a bitmap whose corner pixel matches this fixed colour.
        assertEquals(Color.rgb(230, 120, 20), background.getPixel(0, 0))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<Button>(R.id.gallerybtn) != null)
    }

    @Test
    fun cameraWritesIntoPhotoJpgAndOnlyAnOkResultStartsTheCrop() {
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's cache dir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val activity = launchEditor()
        clickInDialog(R.id.camerabtn)
        // Choosing the camera closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals(activity.cameraRequestCode, camera.requestCode)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // The output URI comes from the app's FileProvider authority and maps photo.jpg in the
        // cache dir under the path name cache.
        assertEquals("content://${activity.getString(R.string.file_provider_authorities)}/cache/photo.jpg", output.toString())

        // A cancelled capture must start nothing; only RESULT_OK moves on to the crop screen.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertEquals(CropImage::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun galleryCopiesThePickedPictureIntoPhotoJpgAndStartsTheCrop() {
        val activity = launchEditor()
        clickInDialog(R.id.gallerybtn)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        assertEquals("image/*", gallery.intent.type)

        // A PNG is picked on purpose: its bytes must reach photo.jpg unchanged, not re-encoded.
        val picked = writePicture(File(activity.filesDir, "picked.png"), solid(30, 20, Color.BLUE))
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertArrayEquals(picked.readBytes(), activity.photoFile().readBytes())
        val crop = shadowOf(activity).nextStartedActivity
        assertEquals(CropImage::class.java.name, crop.component!!.className)
        assertEquals(activity.photoFile().absolutePath, crop.getStringExtra("image-path"))
        // aspectX 1 asks CropImage for a square frame.
        assertEquals(1, crop.getIntExtra("aspectX", 0))
    }

    @Test
    fun cropResultResetsTheSeekbarsAndShowsTheSquarePhotoWithItsBorder() {
        val activity = launchEditor()
        clickInDialog(R.id.camerabtn)
        // The camera path comes first, so a crop request is outstanding for the results below.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val crop = shadowOf(activity).nextStartedActivityForResult
        // An 80×80 green square is written to photo.jpg before the crop result arrives.
        writePicture(activity.photoFile(), solid(80, 80, Color.GREEN))
        // One seekbar is moved off its default so that the reset can be seen.
        activity.seek(R.id.brightseekbar).progress = 60
        val placeholder = activity.shown()

        // A crop result without "image-path" changes nothing.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent())
        // assertSame checks that the very same bitmap object is still shown.
        assertSame(placeholder, activity.shown())
        assertEquals(60, activity.seek(R.id.brightseekbar).progress)

        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra("image-path", activity.photoFile().absolutePath))
        for (id in intArrayOf(R.id.brightseekbar, R.id.contrastseekbar, R.id.saturationseekbar)) {
            // A valid result puts all three seekbars back to 25.
            assertEquals(25, activity.seek(id).progress)
        }
        val half = AppUtils.screenWidth / 2
        // The 80×80 square is shown at half the screen width, and the border bitmap matches that
        // size.
        assertEquals(half, activity.shown().width)
        assertEquals(half, activity.shown().height)
        val border = (activity.findViewById<ImageView>(R.id.border)!!.drawable as BitmapDrawable).bitmap
        assertEquals(half, border.width)
    }

    @Test
    fun seekbarsRedrawTheCachedPhotoFromItsUnadjustedPixels() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        writePicture(File(app.cacheDir, "photo.jpg"), solid(40, 40, Color.rgb(100, 50, 200)))
        val activity = launchEditor()
        // The cached photo is loaded at launch and scaled to half the screen width.
        assertEquals(AppUtils.screenWidth / 2, activity.shown().width)

        activity.seek(R.id.saturationseekbar).progress = 20
        activity.seek(R.id.contrastseekbar).progress = 50
        activity.seek(R.id.brightseekbar).progress = 75
        // Brightness goes to 75 and then back to 25, yet the expected pixel reflects only 25, so
        // each change must start from the unadjusted pixels rather than from the previous result.
        activity.seek(R.id.brightseekbar).progress = 25
        // contrast 2.0 and brightness 25: 100 -> 225, 50 -> 125, 200 -> 425, clamped to 255
        assertEquals(Color.rgb(225, 125, 255), activity.shown().getPixel(5, 5))
    }

    @Test
    fun toolbarTogglesAtMostOnePanelAndAsksForAnotherPhoto() {
        val activity = launchEditor()
        val frames = activity.view(R.id.frames_Layout)
        val adjustments = activity.view(R.id.brightness_Layout)
        activity.view(R.id.bgBtn).performClick()
        // Panels are exclusive: opening the adjustments hides the frames, and a second click on
        // the same button closes its panel.
        assertEquals(View.VISIBLE, frames.visibility)
        activity.view(R.id.brightBtn).performClick()
        assertEquals(View.VISIBLE, adjustments.visibility)
        assertEquals(View.GONE, frames.visibility)
        activity.view(R.id.brightBtn).performClick()
        assertEquals(View.GONE, adjustments.visibility)

        val first = ShadowDialog.getLatestDialog()
        first.dismiss()
        // With the first dialog dismissed, photoBtn must create and show a new dialog instance.
        activity.view(R.id.photoBtn).performClick()
        assertNotSame(first, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun nextSavesTheFramedPictureAsJpegAndOpensTheDrawingScreen() {
        val activity = launchEditor()
        activity.view(R.id.nextBtn).performClick()
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // inJustDecodeBounds reads only the header, which gives the type and size without decoding
        // pixels.
        BitmapFactory.decodeFile(File(activity.cacheDir, "tempsave1.jpg").absolutePath, options)
        assertEquals("image/jpeg", options.outMimeType)
        // The saved picture must have exactly the size of layoutforsaving.
        assertEquals(activity.view(R.id.layoutforsaving).width, options.outWidth)
        assertEquals(activity.view(R.id.layoutforsaving).height, options.outHeight)
        assertEquals(DrawActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
