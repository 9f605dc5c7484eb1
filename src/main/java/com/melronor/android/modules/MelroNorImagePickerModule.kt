/*
 * Opens the system image picker for JavaScript and returns the chosen picture as a base64 JPEG
 * with its dimensions, keeping at most one request open in the pending field. pickImage stores the
 * promise and starts the picker. onActivityResult, reached through the listener registered in
 * init, matches the request code, takes and clears the promise and hands decoding to a background
 * thread. encode decodes with power-of-two subsampling and applies the EXIF rotation. It then
 * re-encodes in a loop that lowers quality and then size until the result fits under MAX_BYTES.
 */
package com.melronor.android.modules

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Image picker backed by the Android Photo Picker (the system file picker before
 * Android 13). The picked image is decoded, downscaled and returned as a base64 JPEG.
 */
class MelroNorImagePickerModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * The promise of the one open pick, set by pickImage and taken and cleared by onActivityResult
   * or by a failed launch.
   */
  private var pending: Promise? = null

  override fun getName(): String = NAME

  init {
    // Without this registration onActivityResult is never called, and every pick would stay
    // unresolved.
    reactContext.addActivityEventListener(this)
  }

  @ReactMethod
  fun pickImage(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("PICKER_NO_ACTIVITY", "No screen to open the picker from")
      return
    }

    // Only one request can be outstanding; a second would otherwise leave the first
    // promise hanging with no way to be resolved.
    pending?.resolve(null)
    pending = promise

    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The Photo Picker needs no permission to read: the grant is to the result.
      Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
    } else {
      // System file picker, granting access only to the returned uri.
      Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
    }

    try {
      activity.startActivityForResult(intent, REQUEST_CODE)
    } catch (e: Exception) {
      // Cleared so that a later result with this request code is not delivered to a promise
      // already rejected here.
      pending = null
      promise.reject("PICKER_UNAVAILABLE", e.message ?: "No picker on this device", e)
    }
  }

  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    if (requestCode != REQUEST_CODE) return
    // With no promise waiting, the result is dropped.
    val promise = pending ?: return
    pending = null

    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) {
      // Cancelling is not an error the caller should have to catch.
      promise.resolve(null)
      return
    }

    // Decoding a large photo is slow, and ActivityEventListener runs on the UI thread.
    Thread {
      try {
        val image = encode(uri)
        // The promise is settled from this worker thread, not from the UI thread.
        promise.resolve(image)
      } catch (e: Throwable) {
        promise.reject("PICKER_DECODE", e.message ?: "Could not read that image", e)
      }
    }.start()
  }

  override fun onNewIntent(intent: Intent) = Unit

  /**
   * Decode, downscale and re-encode as JPEG. Re-encoding drops the original EXIF data;
   * the original stream is never copied.
   */
  private fun encode(uri: Uri): WritableMap? {
    val resolver = reactContext.contentResolver

    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds, only the dimensions are read and no pixels are allocated; a
    // separate stream is opened for each read because decoding consumes it.
    resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      throw IllegalStateException("Not an image")
    }

    // Power-of-two steps while decoding, so a 48 MP photo never lands in memory whole.
    var sample = 1
    // Integer division with a doubling sample: for 8000x6000, 8000/2=4000 and 8000/4=2000 are at
    // least 1600 but 8000/8=1000 is not, so sample is 4 and the decode is about 2000x1500, which
    // scaleAndRotate then brings down exactly.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

    val full = BitmapFactory.Options().apply { inSampleSize = sample }
    val decoded = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, full) }
      ?: throw IllegalStateException("Could not decode")

    val rotation = try {
      // A null stream makes the !! throw, which lands in the catch below as rotation 0.
      resolver.openInputStream(uri).use { stream ->
        when (ExifInterface(stream!!).getAttributeInt(
          ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL,
        )) {
          ExifInterface.ORIENTATION_ROTATE_90 -> 90
          ExifInterface.ORIENTATION_ROTATE_180 -> 180
          ExifInterface.ORIENTATION_ROTATE_270 -> 270
          else -> 0
        }
      }
    } catch (_: Throwable) {
      // No readable EXIF: an unrotated photo is the common case, not an error.
      0
    }

    // Lower the quality first, then the long edge, until the encoded copy fits in
    // MAX_BYTES or the long edge reaches MIN_SIDE.
    var side = MAX_SIDE
    var quality = START_QUALITY
    var bitmap = decoded
    var bytes: ByteArray

    while (true) {
      // Always scales from decoded, not from the previous attempt, so resizing losses never
      // compound across rounds.
      bitmap = scaleAndRotate(decoded, side, rotation)
      val out = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
      bytes = out.toByteArray()

      if (bytes.size <= MAX_BYTES || side <= MIN_SIDE) break
      // The previous attempt is recycled unless it is decoded itself, which scaleAndRotate returns
      // when no scaling or rotation is needed.
      if (bitmap != decoded) bitmap.recycle()

      if (quality > MIN_QUALITY) {
        // Starting at 82, this tries 82, 72, 62 and 52; 52 is not above MIN_QUALITY, so later
        // rounds shrink the long edge by a fifth, 1600 to 1280 to 1024.
        quality -= 10
      } else {
        side = (side * 0.8).roundToInt()
      }
    }

    // Reached only when the loop stopped on the side limit with the copy still too big.
    if (bytes.size > MAX_BYTES) {
      throw IllegalStateException("Image too large")
    }

    val output = Arguments.createMap().apply {
      putString("mime", "image/jpeg")
      putString("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
      // Width and height are those of the final, rotated bitmap, so a photo with a 90-degree tag
      // reports its upright dimensions.
      putInt("width", bitmap.width)
      putInt("height", bitmap.height)
      putInt("bytes", bytes.size)
    }
    if (bitmap != decoded) bitmap.recycle()
    decoded.recycle()
    return output
  }

  private fun scaleAndRotate(src: Bitmap, maxSide: Int, rotation: Int): Bitmap {
    // The scale is measured against src each time and never enlarges: a 2000x1500 source at
    // maxSide 1600 gets 0.8 and becomes 1600x1200, or 1200x1600 with a 90-degree rotation.
    val scale = minOf(1f, maxSide.toFloat() / max(src.width, src.height))
    // Returns src itself, which is why callers compare by identity before recycling.
    if (scale >= 1f && rotation == 0) return src

    val matrix = Matrix().apply {
      if (scale < 1f) postScale(scale, scale)
      if (rotation != 0) postRotate(rotation.toFloat())
    }
    return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
  }

  companion object {
    const val NAME = "MelroNorImagePicker"
    private const val REQUEST_CODE = 17986

    // Largest encoded image returned to JS.
    private const val MAX_BYTES = 2 * 1024 * 1024

    // Long-edge cap for the first encode attempt.
    private const val MAX_SIDE = 1600

    // The long edge is never scaled below this.
    private const val MIN_SIDE = 640

    // Quality of the first encode attempt.
    private const val START_QUALITY = 82

    // At or below this quality, scale down instead of degrading further.
    private const val MIN_QUALITY = 52
  }
}
