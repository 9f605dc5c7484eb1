package com.melronor.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.View
import kotlin.ranges.coerceIn

/**
 * Fully transparent view whose only job is to ERASE its parent's pixels with a
 * vertical coverage ramp (DST_OUT against a gradient shader): the top
 * `solid` fraction of the height is left untouched, then the erase ramps up
 * to fully clear at the bottom edge.
 */
class MelroNorFadeEraserView(context: Context) : View(context) {
  /** Fraction of the height, from the top, that is not erased. Clamped to 0..1. */
  var solid: Float = 0.40f
    set(value) {
      // Resetting shaderHeight forces the gradient to be rebuilt with the new fraction on the next
      // draw.
      field = value.coerceIn(0f, 1f)
      shaderHeight = -1
      invalidate()
    }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
  }

  private var shaderHeight = -1

  // DST_OUT needs the parent drawn into its own hardware layer so the erase
  // only affects the parent's content, not what lies beneath it.
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    (parent as? View)?.let { container ->
      if (container.layerType != LAYER_TYPE_HARDWARE) container.setLayerType(LAYER_TYPE_HARDWARE, null)
    }
  }

  override fun onDraw(canvas: Canvas) {
    val h = height
    if (h <= 0 || width <= 0) return
    // The shader is only rebuilt when the height or solid changes, not on every frame.
    if (h != shaderHeight) {
      paint.shader = rampShader(h.toFloat())
      shaderHeight = h
    }
    canvas.drawRect(0f, 0f, width.toFloat(), h.toFloat(), paint)
  }

  private fun rampShader(h: Float): Shader {
    val colors = IntArray(STOPS + 2)
    val positions = FloatArray(STOPS + 2)
    // The leading transparent stop at 0 keeps the band from 0 to solid untouched, since the first
    // ramp stop also sits at solid.
    colors[0] = Color.TRANSPARENT
    positions[0] = 0f
    for (i in 0..STOPS) {
      val t = i.toFloat() / STOPS
      val s = t * t * (3f - 2f * t) // smoothstep
      // Only alpha matters for DST_OUT. For example t = 0.5 gives s = 0.5 and alpha 127, half
      // erased.
      colors[i + 1] = ((s * 255f).toInt().coerceIn(0, 255)) shl 24
      // For example with solid 0.4 the stops run from 0.4 to 1.0 in steps of 0.025.
      positions[i + 1] = solid + (1f - solid) * t
    }
    return LinearGradient(0f, 0f, 0f, h, colors, positions, Shader.TileMode.CLAMP)
  }

  private companion object {
    const val STOPS = 24
  }
}
