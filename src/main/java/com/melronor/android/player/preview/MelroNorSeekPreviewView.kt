package com.melronor.android.player.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Native frame for the seek preview: a rounded view that paints the cached frame nearest to
 * [positionMs]. It owns no timing and runs no decode logic.
 */
class MelroNorSeekPreviewView(context: Context) : View(context) {
    private var bitmap: Bitmap? = null
    var positionMs: Long = 0
        set(value) {
            if (field != value) {
                field = value
                refresh()
            }
        }

    private val density = resources.displayMetrics.density
    private val radiusPx = 8f * density
    private val paint: Paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val backdrop: Paint = Paint().apply { color = Color.argb(224, 12, 12, 16) }
    private val stroke: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.argb(36, 255, 255, 255)
    }
    private val src: Rect = Rect()
    private val dst: RectF = RectF()

    // Repaint when the session's cache changes while the view is on screen.
    private val onChange: () -> Unit = {
        refresh()
    }

    init {
        // Round and clip the whole view.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline follows the current width and height, so the corner radius stays at
                // 8 dp whatever the view's size.
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
            }
        }
        clipToOutline = true
        // A plain View skips onDraw by default, so drawing must be enabled for the frame to
        // appear.
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-evaluate immediately on attach so a recreated view recovers its current frame.
        SeekPreviewSession.addViewListener(onChange)
        refresh()
    }

    override fun onDetachedFromWindow() {
        SeekPreviewSession.removeViewListener(onChange)
        // Dropping the bitmap on detach releases the reference; reattaching fetches the frame
        // again through refresh.
        bitmap = null
        super.onDetachedFromWindow()
    }

    private fun refresh() {
        val next = SeekPreviewSession.nearest(positionMs)
        // The check is by identity, so a different bitmap always repaints and the same instance
        // never does.
        if (next !== bitmap) {
            bitmap = next
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val frame = bitmap ?: return
        // A bitmap recycled after it was picked up is dropped and nothing is drawn for that pass.
        if (frame.isRecycled) {
            bitmap = null
            return
        }
        dst.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRect(dst, backdrop)
        src.set(0, 0, frame.width, frame.height)
        canvas.drawBitmap(frame, src, dst, paint)
        // Thin contrast edge around the frame.
        val inset = stroke.strokeWidth / 2f
        // The stroke is centred on its path, so insetting by half its width keeps the whole edge
        // inside the clipped outline.
        dst.inset(inset, inset)
        canvas.drawRoundRect(dst, radiusPx, radiusPx, stroke)
    }
}
