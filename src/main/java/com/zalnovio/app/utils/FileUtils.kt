/*
 * Creates JPEG files in the app's external Pictures directory and turns them into content URIs
 * through the FileProvider whose authority is the package name plus ".provider".
 */
package com.zalnovio.app.utils

import android.content.Context
import android.net.Uri
import android.os.Environment

import androidx.core.content.FileProvider

import com.zalnovio.app.Utils

import java.io.File
import java.io.IOException

import timber.log.Timber

@JvmOverloads
fun createImageFile(context: Context, filePrefix: String = "image_"): File? {
    // The directory can be null; createTempFile then falls back to the system temp directory.
    val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    var file: File? = null
    try {
        file = File.createTempFile(Utils.FileManager.getUniqueImageFilename(filePrefix), /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */)
    } catch (ex: IOException) {
        Timber.e(ex, "Failed to create image file.")
    }
    // The result is null when creation threw, so callers must check it.
    return file
}

fun getUriFromFile(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
