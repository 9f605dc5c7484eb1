/*
 * Paints a live blurred copy of another React Native view, found by nativeID, inside this view's
 * bounds. Each onDraw first resolves the source, which is cached weakly and dropped on attach, on
 * detach and on id change. It then takes both views' window positions and records the source into
 * a reused RenderNode, shifted by their difference. Finally it applies a blur derived from sigmaDp
 * and draws the node. The setters only invalidate, so all real work happens on the next draw.
 */
package com.melronor.android.ui

import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.ViewParent

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.util.ReactFindViewUtil

import java.lang.ref.WeakReference

/**
 * Draws a blurred copy of the view whose `nativeID` is [sourceNativeId], offset so the copy lines up
 * with the source's on-screen position. The copy is recorded into a `RenderNode` with a blur
 * `RenderEffect`, so it only renders on hardware-accelerated canvases on API 31+; otherwise this view
 * draws nothing.
 */
class MelroNorBackdropBlurView(context: ThemedReactContext) : View(context) {

  /** `nativeID` of the view to blur; changing it invalidates the cached weak reference. */
  var sourceNativeId: String? = null
    set(value) {
      // An equal value returns early, so setting the same id again neither drops the cached source
      // nor forces a redraw.
      if (field == value) return
      field = value
      // Clearing the cache makes resolveSource look up the new id on the next draw.
      source = null
      invalidate()
    }

  /** Blur sigma in dp. */
  var sigmaDp: Float = 6f
    set(value) {
      // The sigma is read only in onDraw, so invalidating is enough to apply a new value.
      if (field == value) return
      field = value
      invalidate()
    }

  /** Resolved lazily from [sourceNativeId]; a `WeakReference` so the source view is never kept
   * alive by this one. Reset on attach and on nativeID change. */
  private var source: WeakReference<View>? = null

  /**
   * Created on the first hardware-accelerated draw and reused for later frames; set back to null
   * on detach.
   */
  private var node: RenderNode? = null
  /**
   * Scratch x/y pairs filled by layoutLocationInWindow, reused so onDraw allocates nothing for
   * positions.
   */
  private val selfLocation = IntArray(2)
  private val sourceLocation = IntArray(2)

  init {
    // The blur is drawn in onDraw, so drawing must stay enabled.
    setWillNotDraw(false)
    // Purely visual -- hidden from accessibility.
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
  }

  /**
   * Returning false lets the framework apply view alpha directly instead of through an offscreen
   * layer.
   */
  override fun hasOverlappingRendering(): Boolean = false

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    source = null
    invalidate()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    source = null
    // RenderNode.discardDisplayList is available from API 29; the node reference is dropped either
    // way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      node?.discardDisplayList()
    }
    node = null
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !canvas.isHardwareAccelerated) return

    val target = resolveSource() ?: return
    // With a zero-sized source or target there is nothing to copy or nowhere to show it, so the
    // frame is skipped.
    if (target.width == 0 || target.height == 0 || width == 0 || height == 0) return

    val currentNode = node ?: createHardwareRenderNode().also { node = it }

    // Translate so the source is drawn at its on-screen position relative to this view.
    layoutLocationInWindow(this, selfLocation)
    layoutLocationInWindow(target, sourceLocation)

    // Match the node to this view's current size on every draw.
    currentNode.setPosition(0, 0, width, height)
    val recordingCanvas = currentNode.beginRecording(width, height)
    try {
      // Example: with the source at window y 200 and this view at y 300, the offset is -100. The
      // source row at window y 300 then lands at this view's top, so the copy lines up with what
      // lies beneath.
      recordingCanvas.translate(
          (sourceLocation[0] - selfLocation[0]).toFloat(),
          (sourceLocation[1] - selfLocation[1]).toFloat(),
      )
      // The finally block always closes the recording, even if target.draw throws.
      target.draw(recordingCanvas)
    } finally {
      currentNode.endRecording()
    }

    // Convert the sigma in px to a blur radius (sigma = 0.57735 * radius + 0.5).
    val sigmaPx = sigmaDp * resources.displayMetrics.density
    // Example: sigmaDp 6 at density 2 gives a sigmaPx of 12 and a radius of (12 - 0.5) / 0.57735 ≈
    // 19.9. A sigma of 0.5 px or less gives radius 0, so no effect is set and the copy is drawn
    // unblurred.
    val radius = if (sigmaPx > 0.5f) (sigmaPx - 0.5f) / 0.57735f else 0f
    val effect =
        if (radius > 0f) RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
        else null
    // The effect is set on every draw so sigma changes apply; null clears any earlier blur.
    currentNode.setRenderEffect(effect)

    canvas.drawRenderNode(currentNode)
  }

  /**
   * Returns the cached view only while it is still attached; otherwise it searches from the root
   * view by nativeID. It returns null when the id is unset, nothing is found, or the match is this
   * view or one of its ancestors, and it caches only an accepted match.
   */
  private fun resolveSource(): View? {
    val cached = source?.get()
    if (cached != null && cached.isAttachedToWindow) return cached
    val nativeId = sourceNativeId ?: return null
    val found = ReactFindViewUtil.findView(rootView, nativeId) ?: return null
    // Never blur a view that is, or contains, this view: drawing a tree onto itself would recurse.
    var parent: ViewParent? = this.parent
    while (parent is View) {
      if (parent === found) return null
      parent = parent.parent
    }
    if (found === this) return null
    return found.also { source = WeakReference(it) }
  }

  private fun createHardwareRenderNode(): RenderNode =
      RenderNode("MelroNorBackdrop")

  companion object {
    /** Position of [view]'s layout origin in window coordinates, summed from layout offsets and
     * scroll positions up the parent chain. */
    private fun layoutLocationInWindow(view: View, out: IntArray) {
      // Example: a view at left 10 inside a parent at left 20 scrolled by 5 gives x = 10 + 20 - 5
      // = 25. Only left/top and scroll are summed, so transforms such as translationX are not
      // counted.
      var x = 0
      var y = 0
      var current: View? = view
      while (current != null) {
        x += current.left - current.scrollX
        y += current.top - current.scrollY
        current = current.parent as? View
      }
      out[0] = x
      out[1] = y
    }
  }
}
