/*
 * Records on the view the outcome of a Range retry: the status codes of both attempts, which error
 * events report as rangeRetry.
 */
package com.melronor.android.player

/** Given to [proceedWithRangeFallback] as its onRetry callback. */
internal class RangeFallbackResult(private val view: MelroNorExoPlayerView) : (String) -> Unit {
  override fun invoke(token: String) {
    view.lastRangeRetry = token
  }
}
