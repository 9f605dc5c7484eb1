/*
 * Checks that MelroNorImagePickerModule starts the system photo picker for a result. It sends the
 * picked image back as a base64 JPEG map with its mime type, dimensions and byte count. The picked
 * file is delivered through the React context's activity-result path, and a cancelled pick is
 * checked as well.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.melronor.android.testhost.RecordingPromise
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MelroNorImagePickerModuleTest {
  @Test fun pickedImageComesBackAsADownscaledJpeg() {
    val host = ModulesHost()
    val picker: MelroNorImagePickerModule = host.module("MelroNorImagePicker")
    val photo = File(host.app.cacheDir, "photo.png")
    // A 2000×1000 solid red PNG stands in for the photo that the picker returns.
    photo.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }

    val promise = RecordingPromise()
    picker.pickImage(promise)
    val started = shadowOf(host.activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
    // The result goes through the context's onActivityResult with the request code the module
    // used, carrying a file URI to the photo.
    host.context.onActivityResult(host.activity, started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    assertTrue(promise.await(20_000))
    val image = promise.value as ReadableMap
    assertEquals("image/jpeg", image.getString("mime"))
    // The 2:1 image is scaled so its long side is 1600, giving 1600×800.
    assertEquals(1600 to 800, image.getInt("width") to image.getInt("height"))
    val jpeg = Base64.decode(image.getString("data"), Base64.NO_WRAP)
    // The bytes field matches the length of the decoded data.
    assertEquals(jpeg.size, image.getInt("bytes"))
    // The first two bytes read as the JPEG start marker 0xFFD8. Kotlin's infix calls bind left to
    // right, so each byte is masked before the shift.
    assertEquals(0xFFD8, (jpeg[0].toInt() and 0xFF shl 8) or (jpeg[1].toInt() and 0xFF))

    val cancelled = RecordingPromise()
    picker.pickImage(cancelled)
    // A cancel reuses the earlier request code and resolves the promise with null, without an
    // error code.
    host.context.onActivityResult(host.activity, started.requestCode, Activity.RESULT_CANCELED, null)
    assertTrue(cancelled.settled && cancelled.value == null && cancelled.code == null)
  }
}
