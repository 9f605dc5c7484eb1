/*
 * Pixel tests for the view managers that MelroNorUiPackage provides. Each test builds a view
 * through the manager registered under a given name, with props given as alternating keys and
 * values. It then draws the view over a coloured parent into a bitmap and checks single pixels.
 * Native graphics mode makes Robolectric rasterize real pixels, so colours and alphas can be
 * compared. The backdrop-blur test instead starts a whole activity and captures its window with
 * PixelCopy, because that view draws from another view named by its nativeID.
 */
package com.melronor.android.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.melronor.android.testhost.RecordingReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MelroNorUiPackageTest {
  private val react = RecordingReactContext(RuntimeEnvironment.getApplication())
  /**
   * The same object serves as both the base Android context and the React context.
   */
  private val themed = ThemedReactContext(react, react)

  /** The view the host creates for [name] through MelroNorUiPackage, with [props] set. */
  private fun create(name: String, vararg props: Any?): View {
    // single throws when no manager, or more than one, has this name, so a renamed or duplicated
    // manager fails the test here.
    val manager = MelroNorUiPackage().createViewManagers(react).single { it.name == name }
    // JavaOnlyMap.of pairs the varargs as key, value, key, value; the view gets tag 1 and the two
    // trailing arguments are null.
    return manager.createView(1, themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null)
  }

  /** [child] full size over a [width]×100 parent painted [background], drawn into a bitmap. */
  private fun drawOn(child: View, background: Int, width: Int = 10): Bitmap {
    // addView without layout params gives FrameLayout's MATCH_PARENT default, so with the exact
    // specs below the child fills the whole width×100 box.
    val parent = FrameLayout(react).apply { setBackgroundColor(background); addView(child) }
    parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
    parent.layout(0, 0, width, 100)
    // draw paints the parent's background first and then the child, so the child's output shows
    // against that colour in the bitmap.
    return Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888).also { parent.draw(Canvas(it)) }
  }

  @Test fun fadeEraserErasesTheParentBelowTheSolidPart() {
    val out = drawOn(create("MelroNorFadeEraser", "solid", 0.5), Color.RED)
    // With solid 0.5 of a 100 px height, the assertions expect rows 0–49 to keep the opaque red
    // and the ramp to start at row 50: row 75 about half transparent, row 99 nearly clear.
    assertEquals(Color.RED, out.getPixel(5, 10))
    assertEquals(Color.RED, out.getPixel(5, 49))
    val mid = Color.alpha(out.getPixel(5, 75))
    assertTrue("half-way down the ramp: $mid", mid in 64..192)
    assertTrue(Color.alpha(out.getPixel(5, 99)) < 8)
  }

  @Test fun ditheredFadeDrawsTheColourAlongTheGivenStops() {
    // Grain 0 keeps the output free of noise, so exact colour ranges can be asserted.
    val fade = create("MelroNorDitheredFade", "positions", JavaOnlyArray.of(0.0, 0.5, 1.0),
        "alphas", JavaOnlyArray.of(0.0, 0.0, 1.0), "fadeColor", Color.BLUE.toDouble(), "grain", 0.0)
    val out = drawOn(fade, Color.WHITE)
    // The stops at 0 and 0.5 both have alpha 0, so the top half shows the white parent unchanged.
    assertEquals(Color.WHITE, out.getPixel(5, 30))
    // Row 75 lies midway between the stops at 0.5 (alpha 0) and 1.0 (alpha 1); blue at about half
    // alpha over white leaves red near 255 × 0.5 ≈ 128, inside 100–160.
    assertTrue(Color.red(out.getPixel(5, 75)) in 100..160)
    assertTrue(Color.red(out.getPixel(5, 99)) < 8 && Color.blue(out.getPixel(5, 99)) == 255)
    // Across the width nothing changes when the fade runs top to bottom.
    assertEquals(out.getPixel(0, 75), out.getPixel(9, 75))
  }

  @Test fun ditheredFadeRunsHorizontallyWithGrainAndUnequalArrays() {
    // Three positions, two alphas: the first two stops are used.
    val fade = create("MelroNorDitheredFade", "positions", JavaOnlyArray.of(0.0, 1.0, 0.2),
        "alphas", JavaOnlyArray.of(1.0, 0.0), "grain", 0.5, "horizontal", true)
    // Width 100 gives the horizontal ramp room; the stops run from alpha 1 at x = 0 to alpha 0 at
    // x = 100.
    val out = drawOn(fade, Color.WHITE, width = 100)
    // Column 1 is almost fully covered by the fade colour, so the test expects its red below 140,
    // while column 99 is nearly bare white.
    assertTrue(Color.red(out.getPixel(1, 50)) < 140)
    assertTrue(Color.red(out.getPixel(99, 50)) > 250)
    // Grain: neighbouring pixels at the same ramp position differ.
    val column = (0 until 100).map { out.getPixel(20, it) }.toSet()
    // In a horizontal fade every pixel of column 20 sits at the same ramp position, so more than
    // four distinct values can come only from the grain.
    assertTrue("grain gives varied pixels: ${column.size}", column.size > 4)
  }

  @Test fun backdropBlurDrawsABlurredCopyOfTheSourceView() {
    // setup() takes the activity through create, start and resume, so the window exists for
    // PixelCopy.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity)
    // The source: red left half, blue right half, found by its nativeID.
    val source = object : View(activity) {
      override fun onDraw(canvas: Canvas) {
        // Blue fills the view, then the clip limits the red fill to the left half, so the colour
        // boundary is at x = 100 of 200.
        canvas.drawColor(Color.BLUE)
        canvas.clipRect(0, 0, width / 2, height)
        canvas.drawColor(Color.RED)
      }
    }.apply { setTag(com.facebook.react.R.id.view_tag_native_id, "backdrop") }
    val blur = create("MelroNorBackdropBlur", "sigma", 8.0, "sourceNativeId", "backdrop")
    root.addView(source, FrameLayout.LayoutParams(200, 100))
    // Added after the source with the same 200×100 size, the blur view lies exactly on top of it.
    root.addView(blur, FrameLayout.LayoutParams(200, 100))
    activity.setContentView(root)
    // Idling the main looper runs the pending layout and draw passes before the capture.
    shadowOf(Looper.getMainLooper()).idle()

    // PixelCopy copies the whole window, so the bitmap takes the decor view's size.
    val out = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
    var result = -1
    // result stays -1 until the callback runs; it is posted to the main looper, which the next
    // idle drains.
    PixelCopy.request(activity.window, out, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(PixelCopy.SUCCESS, result)
    // The root's offset in the window, for example below a status or action bar, maps view
    // coordinates to bitmap coordinates.
    val at = IntArray(2).also { root.getLocationInWindow(it) }
    // Pixel x = 100, y = 50 sits on the red/blue boundary at mid height, where a blur with sigma 8
    // should mix both channels.
    val edge = out.getPixel(at[0] + 100, at[1] + 50)
    assertTrue("red and blue mix at the edge: ${Integer.toHexString(edge)}", Color.red(edge) in 40..215 && Color.blue(edge) in 40..215)
    // Five pixels in from the left and 95 px from the colour boundary, the test expects exact red.
    assertEquals(Color.RED, out.getPixel(at[0] + 5, at[1] + 50))
  }
}
