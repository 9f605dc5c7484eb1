package com.melronor.android.player.preview

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

/**
 * LoadControl wrapper that parks main's loading while the preview holds the connection.
 * It reports main's buffered-ahead and busy state to the [gate] and otherwise behaves like
 * the wrapped [delegate].
 */
class PreviewHoldLoadControl(
    private val delegate: LoadControl,
    private val gate: OneConnectionGate = OneConnectionGate.shared,
) : LoadControl {

    // Main continues only if the delegate wants to load and the gate's park policy doesn't
    // hold it; the result is reported to the gate as main's busy state.
    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // The gate works in ms; shouldHoldMain below takes the raw µs value and divides it itself.
        val aheadMs = parameters.bufferedDurationUs / 1000L
        // Reported before the park decision so a drop below the floor closes the preview window
        // first.
        gate.reportMainAhead(aheadMs)
        // Either outcome is reported as busy or idle; returning false marks main idle, which
        // starts the gate's settle timer.
        return if (delegate.shouldContinueLoading(parameters) && !gate.shouldHoldMain(parameters.bufferedDurationUs)) {
            gate.reportMainBusy(true); true
        } else { gate.reportMainBusy(false); false }
    }

    /**
     * reset runs before the delegate so preview waiters see the released, closed state.
     */
    override fun onReleased(playerId: PlayerId) { gate.reset(); delegate.onReleased(playerId) }
    /**
     * A stopped player counts as busy, which keeps the gate closed until loading is next
     * evaluated.
     */
    override fun onStopped(playerId: PlayerId) { gate.reportMainBusy(true); delegate.onStopped(playerId) }
    override fun onPrepared(playerId: PlayerId) = delegate.onPrepared(playerId)
    override fun onTracksSelected(parameters: LoadControl.Parameters, trackGroups: TrackGroupArray, trackSelections: Array<out ExoTrackSelection?>) =
        delegate.onTracksSelected(parameters, trackGroups, trackSelections)
    override fun getAllocator(playerId: PlayerId): Allocator = delegate.getAllocator(playerId)
    override fun getBackBufferDurationUs(playerId: PlayerId) = delegate.getBackBufferDurationUs(playerId)
    override fun retainBackBufferFromKeyframe(playerId: PlayerId) = delegate.retainBackBufferFromKeyframe(playerId)
    override fun shouldContinuePreloading(playerId: PlayerId, timeline: Timeline, mediaPeriodId: MediaSource.MediaPeriodId, bufferedDurationUs: Long) =
        delegate.shouldContinuePreloading(playerId, timeline, mediaPeriodId, bufferedDurationUs)
    override fun shouldStartPlayback(parameters: LoadControl.Parameters) = delegate.shouldStartPlayback(parameters)
}
