/*
 * Keeps Android audio focus and a headphone-unplug receiver in step with mpv's pause state. The
 * owner reports pause changes and explicit user pauses: playing acquires focus and registers the
 * receiver, and pausing releases both. Focus changes and unplug broadcasts are handled on the main
 * thread. A short interruption pauses mpv through setMpvPaused and resumes it when focus returns,
 * while a permanent loss or an unplug drops everything and calls onPauseForGood.
 */
package com.melronor.android.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

class MpvAudioFocus(
    context: Context,
    private val setMpvPaused: (Boolean) -> Unit,
    private val onPauseForGood: () -> Unit,
) {
    private val appContext = context.applicationContext

    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private val main = Handler(Looper.getMainLooper())

    /**
     * Built once on API 26+ and reused, so abandon releases the same request that acquire
     * registered.
     */
    private var request: AudioFocusRequest? = null

    /**
     * True while focus is granted or the unplug receiver is registered; it gates which focus and
     * unplug events take effect.
     */
    private var holding = false

    /**
     * Set only when a transient loss paused mpv, so that pause does not release focus and
     * AUDIOFOCUS_GAIN can resume playback.
     */
    private var pausedForTransient = false

    private var receiverRegistered = false

    /**
     * Reposts every change to the main handler, so onFocusChange always runs on the main thread on
     * both API paths.
     */
    private val focusListener =
        AudioManager.OnAudioFocusChangeListener { change ->
            main.post { onFocusChange(change) }
        }

    private val noisyReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
                main.post {
                    if (!holding) return@post
                    Log.i(TAG, "headphones unplugged: pausing")
                    pauseForGood()
                }
            }
        }

    /**
     * A pause that arrives while pausedForTransient is set leaves focus and the receiver in place;
     * any other pause releases them.
     */
    fun onPauseChanged(paused: Boolean) {
        if (!paused) {
            pausedForTransient = false
            acquire()
        } else if (!pausedForTransient) {
            abandon()
        }
    }

    /**
     * Turns an interruption pause into a real one: focus is dropped, and a later regain will not
     * restart mpv.
     */
    fun onUserPaused() {
        if (!pausedForTransient) return
        pausedForTransient = false
        abandon()
    }

    fun release() {
        pausedForTransient = false
        abandon()
    }

    /**
     * Does nothing while already holding, and any exception from the request counts as a failed
     * request instead of propagating.
     */
    private fun acquire() {
        if (holding) return
        val manager = audioManager ?: return
        val status =
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val req =
                        request ?: AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(
                                AudioAttributes
                                    .Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .build(),
                            ).setOnAudioFocusChangeListener(focusListener, main)
                            .build()
                            .also { request = it }
                    manager.requestAudioFocus(req)
                } else {
                    @Suppress("DEPRECATION")
                    manager.requestAudioFocus(
                        focusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN,
                    )
                }
            }.getOrElse { error ->
                Log.w(TAG, "audio focus request failed: ${error.message}")
                AudioManager.AUDIOFOCUS_REQUEST_FAILED
            }
        holding = status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!receiverRegistered) {
            runCatching {
                appContext.registerReceiver(
                    noisyReceiver,
                    IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                )
                receiverRegistered = true
            }.onFailure { error ->
                Log.w(TAG, "could not watch for unplugged headphones: ${error.message}")
            }
        }
        // Without focus, still count as holding while the unplug receiver is active.
        if (!holding) holding = receiverRegistered
    }

    /**
     * The receiver is unregistered even when holding is false, and failures from either call are
     * swallowed.
     */
    private fun abandon() {
        val manager = audioManager
        if (manager != null && holding) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    request?.let { manager.abandonAudioFocusRequest(it) }
                } else {
                    @Suppress("DEPRECATION")
                    manager.abandonAudioFocus(focusListener)
                }
            }
        }
        holding = false
        if (receiverRegistered) {
            runCatching { appContext.unregisterReceiver(noisyReceiver) }
            receiverRegistered = false
        }
    }

    /**
     * Other change values, such as losses that allow ducking, are ignored.
     */
    private fun onFocusChange(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (holding) {
                    Log.i(TAG, "audio taken by another app: pausing")
                    pauseForGood()
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (holding && !pausedForTransient) {
                    Log.i(TAG, "short audio interruption: pausing until it ends")
                    pausedForTransient = true
                    setMpvPaused(true)
                }
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                if (pausedForTransient) {
                    pausedForTransient = false
                    Log.i(TAG, "audio back: playing on")
                    setMpvPaused(false)
                }
            }
        }
    }

    /**
     * State is cleared before onPauseForGood runs, so the callback sees focus already released.
     */
    private fun pauseForGood() {
        pausedForTransient = false
        abandon()
        onPauseForGood()
    }

    private companion object {
        const val TAG = "MelroNorMpvAudio"
    }
}
