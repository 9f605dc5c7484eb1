package com.melronor.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.view.View
import java.util.Random

/**
 * Draws [color] as a gradient along the height (or the width when [horizontal]) whose alpha at
 * `positions[i]` is `alphas[i]`, dithered, with optional grain. Arrays of unequal length use
 * their common prefix; none draws nothing, one stop draws a flat fill.
 */
class MelroNorDitheredFadeView(context: Context) : View(context) {
  var positions: FloatArray = FloatArray(0)
    set(value) { field = value; changed() }
  var alphas: FloatArray = FloatArray(0)
    set(value) { field = value; changed() }
  var color: Int = Color.BLACK
    set(value) { field = value; changed() }
  /** Strength of the noise laid over the gradient, 0 = none. */
  var grain: Float = 0f
    set(value) { field = value; changed() }
  var horizontal: Boolean = false
    set(value) { field = value; changed() }

  private val paint = Paint().apply { isDither = true }

  // The shader is only rebuilt when the size or a prop changes, not on every frame.
  private var shaderSize = -1

  init {
    // Purely visual -- hidden from accessibility.
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
  }

  private fun changed() {
    shaderSize = -1
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val length = if (horizontal) width else height
    if (length <= 0 || width <= 0 || height <= 0) return
    if (length != shaderSize) {
      paint.shader = fadeShader(positions, alphas, color, grain, horizontal, length.toFloat())
      shaderSize = length
    }
    if (paint.shader == null) return
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
  }

  internal companion object {
    private const val GRAIN_TILE = 64

    /** Gradient of [color] scaled by [alphas] at [positions] over [length] px, with grain. */
    fun fadeShader(positions: FloatArray, alphas: FloatArray, color: Int, grain: Float,
        horizontal: Boolean, length: Float): Shader? {
      val stops = minOf(positions.size, alphas.size)
      if (stops == 0) return null
      // One stop is a flat fill; positions are clamped to 0..1 and kept non-decreasing.
      val n = maxOf(stops, 2)
      val colors = IntArray(n)
      val at = FloatArray(n)
      var last = 0f
      for (i in 0 until n) {
        val s = minOf(i, stops - 1)
        val a = (Color.alpha(color) * alphas[s].coerceIn(0f, 1f)).toInt()
        colors[i] = (color and 0x00FFFFFF) or (a shl 24)
        last = maxOf(last, if (stops == 1) i.toFloat() else positions[s].coerceIn(0f, 1f))
        at[i] = last
      }
      val gradient = if (horizontal) LinearGradient(0f, 0f, length, 0f, colors, at, Shader.TileMode.CLAMP)
          else LinearGradient(0f, 0f, 0f, length, colors, at, Shader.TileMode.CLAMP)
      if (grain <= 0f) return gradient
      // Grain: a fixed-seed tile of [color] whose alpha drops by up to grain × 255 per pixel;
      // DST_IN scales it by the gradient's local alpha.
      val random = Random(GRAIN_TILE.toLong())
      val strength = (grain.coerceIn(0f, 1f) * 255f).toInt()
      val noise = IntArray(GRAIN_TILE * GRAIN_TILE) {
        (color and 0x00FFFFFF) or ((255 - random.nextInt(strength + 1)) shl 24)
      }
      val tile = Bitmap.createBitmap(noise, GRAIN_TILE, GRAIN_TILE, Bitmap.Config.ARGB_8888)
      val grainShader = BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
      return ComposeShader(grainShader, gradient, PorterDuff.Mode.DST_IN)
    }
  }
}
