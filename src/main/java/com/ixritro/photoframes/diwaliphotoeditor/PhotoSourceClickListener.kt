/*
 * Handles the two buttons of the photo-source dialog. Index 0 starts the camera, which writes into
 * the cached photo.jpg through a FileProvider URI. Index 1 starts an image picker. Both launch
 * with the activity's request codes, so SecondActivity.onActivityResult continues the flow. Each
 * dismisses the dialog only after its launch call returns without an exception; on failure the
 * error is reported and the dialog stays open.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View

import androidx.core.content.FileProvider

import app.photo.editor.common.ErrorReporter

import java.io.File

/**
 * index picks the action: 0 is camera, 1 is gallery, and any other value makes the click do
 * nothing.
 */
class PhotoSourceClickListener(private val index:Int, private val activity: SecondActivity, private val dialog: AlertDialog):
    View.OnClickListener {
    override fun onClick(view: View?) {
        when(index){
            0->{
                try {
                    // The same fixed cache path is later read by startCrop and by the crop result
                    // handler, so the camera output goes where the rest of the flow expects it.
                    val file= File("${activity.cacheDir.absolutePath}/photo.jpg")
                    if (!file.exists()){
                        file.createNewFile()
                    }
                    // The camera runs in another app, so it gets a content URI; the authority
                    // string has to match the FileProvider declared for the app or getUriForFile
                    // throws.
                    val photo:Uri=FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authorities),file)

                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,photo)
                    activity.startActivityForResult(intent, activity.cameraRequestCode)
                    dialog.dismiss()

                }catch (e:Exception){
                    ErrorReporter().execute("SecondActivity - cameraBtn click",e.localizedMessage)
                    e.printStackTrace()
                }

            }
            1->{
                try {
                    val pickPhoto = Intent(Intent.ACTION_PICK)
                    pickPhoto.type = "image/*"
                    // Permission to read and write this Uri
                    pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    activity.startActivityForResult(pickPhoto,activity.galleryRequestCode)
                    dialog.dismiss()
                }catch (e:Exception){
                    ErrorReporter().execute("SecondActivity - galleryBtn click",e.localizedMessage)
                }
            }
        }
    }

}
