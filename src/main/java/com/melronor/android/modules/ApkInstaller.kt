/*
 * Hands a downloaded APK to the system package installer. The file is shared through the app's
 * FileProvider, and the installer is started for result so that its outcome comes back to the
 * activity under the given request code.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object ApkInstaller {
  /** Returns once the installer is launched; throws when the file is missing or nothing can install it. */
  fun install(activity: Activity, filePath: String, requestCode: Int) {
    val file = File(filePath)
    require(file.isFile) { "APK file not found: $filePath" }
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    @Suppress("DEPRECATION")
    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
      .setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      .putExtra(Intent.EXTRA_RETURN_RESULT, true)
    activity.startActivityForResult(intent, requestCode)
  }
}
