/*
 * Wraps the camera-permission round trip for a fragment. requestCameraPermissionIfNeeded asks only
 * when the permission is missing. The fragment's own permissions-result callback should pass its
 * arguments to onRequestCameraPermissionsResult, which filters by request code.
 */
package com.zalnovio.app.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/** The camera permission: check, request, and the request's result. */
public class PermissionUtils {

    public static final int CAMERA_PERMISSION_REQUEST_CODE = 7301;

    public static boolean isCameraPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermissionIfNeeded(Fragment fragment) {
        if (!isCameraPermissionGranted(fragment.requireContext())) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    /** True when the request was the camera's and it was granted; a refusal shows the rationale. */
    public static boolean onRequestCameraPermissionsResult(int requestCode, String[] permissions, Fragment fragment,
                                                           @StringRes int rationaleRes) {
        // Results for other request codes return false without a toast, so a fragment may send all
        // of its results here.
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return false;
        }
        // Decides from the current permission state rather than from grant results, so a grant
        // made before this call also counts.
        if (isCameraPermissionGranted(fragment.requireContext())) {
            return true;
        }
        // A refusal shows the rationale text and returns false, so the caller needs no branch of
        // its own for the message.
        Toast.makeText(fragment.requireContext(), rationaleRes, Toast.LENGTH_LONG).show();
        return false;
    }
}
