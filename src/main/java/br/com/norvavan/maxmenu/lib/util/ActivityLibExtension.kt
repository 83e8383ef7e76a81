/*
 * Reports whether the activity already has the storage access the app needs, choosing the check by
 * the running API level, and starts a runtime permission request when it does not. On API 30 and
 * above only all-files access counts and nothing is requested. On API 23 to 29 a false result
 * means a request with code 1 was started. The grant then arrives later through the activity's
 * permission result callback, so callers should check again there.
 */
package br.com.norvavan.maxmenu.lib.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Returns at once and does not wait for the user's answer.
 */
fun AppCompatActivity.permissaoArmazenamentoConcebida(): Boolean {
    // This branch is checked first, so on API 30 and above the result rests only on all-files
    // access. No dialog is shown from here in that case.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                when {
                    checkSelfPermission(
                        Manifest.permission.READ_MEDIA_IMAGES
                    ) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(
                                Manifest.permission.READ_MEDIA_VIDEO
                            ) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(
                                Manifest.permission.READ_MEDIA_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED -> {
                        true
                    }

                    else -> {
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ), 1
                        )
                        false
                    }
                }
            }

            // Both legacy permissions must be granted; one of them alone gives false and triggers
            // the request below.
            checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED -> {
                true
            }

            else -> {
                // Request code 1 is the value the permission callback receives. The result is only
                // known there, after this call has already returned false.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1
                )
                false
            }
        }
    } else {
        // Below API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        true
    }
}
