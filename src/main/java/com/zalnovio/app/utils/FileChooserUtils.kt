/*
 * Builds one image-capture intent for each activity that can handle it, and all of them write to
 * the same new picture file. The file is exposed through a FileProvider content URI, which is
 * returned with the intents so the caller can read the photo afterwards.
 */
package com.zalnovio.app.utils

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import java.util.ArrayList

fun createCameraIntents(context: Context, filePrefix: String): Pair<Uri?, List<Intent>> {
    val cameraIntents = ArrayList<Intent>()
    val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // If the file cannot be created, this returns a null URI and an empty list, so no camera
    // intent is offered.
    val file = createImageFile(context, filePrefix) ?: return Pair(null, cameraIntents)
    val output = getUriFromFile(context, file)
    val listCam = context.packageManager.queryIntentActivities(captureIntent, 0)
    for (res in listCam) {
        val packageName = res.activityInfo.packageName
        val intent = Intent(captureIntent)
        // Each copy is pinned to one resolved activity, so the list holds exactly one intent per
        // camera app.
        intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
        intent.setPackage(packageName)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
        // Older platforms need the output URI as clip data to grant the camera app access
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
            intent.clipData = ClipData.newRawUri("", output)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        cameraIntents.add(intent)
    }
    return Pair(output, cameraIntents)
}
