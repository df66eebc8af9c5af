/*
 * Wraps one LiveKit room at a time. connect creates a room and starts a single coroutine that
 * turns reconnect and audio-subscription events into listener calls. It then connects, applies the
 * microphone setting and selects the speakerphone. The current room lives in _room: disconnect and
 * a failed connect both clear it, cancel the event collector and release the room, while
 * setMicrophone and setSpeaker act on whatever room is current.
 */
package com.torsabex.emonote.feature.service

import android.content.Context
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Thin LiveKit wrapper: connects to a room, forwards room events to [listener]
 * and routes audio to the speaker.
 */
@Singleton
class RtcClient @Inject constructor(
    @ApplicationContext private val appContext: Context,
) {
    private var _room: Room? = null
    /**
     * Read-only view of the current room; it is null before any connect, after disconnect and
     * after a failed connect.
     */
    internal val room: Room? get() = _room
    var listener: RtcListener? = null

    /**
     * Collectors run on the main dispatcher, so listener callbacks arrive on the main thread, and
     * SupervisorJob keeps one failed collector from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var eventsJob: Job? = null

    suspend fun connect(url: String, token: String, micEnabled: Boolean) {
        // An empty url or token only logs and returns, leaving any existing room and collector
        // untouched.
        if (url.isEmpty() || token.isEmpty()) {
            Log.w(TAG, "LiveKit url/token 缺失，跳过 RTC")
            return
        }
        Log.d(TAG, "LiveKit connect requested")
        val room = LiveKit.create(appContext = appContext)
        // One collector per room: the previous room's collector is cancelled here and in
        // disconnect(), so old rooms' events no longer reach the listener.
        eventsJob?.cancel()
        // The collector starts before room.connect, so reconnect or track events raised while
        // connecting also reach the listener.
        eventsJob = scope.launch {
            room.events.events.collect { ev ->
                when (ev) {
                    is RoomEvent.Reconnecting -> listener?.onReconnecting()
                    is RoomEvent.Reconnected -> listener?.onReconnected()
                    is RoomEvent.TrackSubscribed -> if (ev.track.kind == Track.Kind.AUDIO) {
                        listener?.onRtcAudioReady()
                    }
                    else -> {}
                }
            }
        }
        _room = room
        try {
            room.connect(url, token)
            room.localParticipant.setMicrophoneEnabled(micEnabled)
            applySpeaker()
        } catch (t: Exception) {
            Log.e(TAG, "LiveKit 连接失败: ${t.message}", t)
            _room = null
            eventsJob?.cancel()
            eventsJob = null
            try {
                room.disconnect()
                room.release()
            } catch (_: Exception) {}
            throw t
        }
    }

    /**
     * With no current room only the collector fields are cleared; exceptions from disconnecting or
     * releasing the room are swallowed.
     */
    fun disconnect() {
        val r = _room
        _room = null
        eventsJob?.cancel()
        eventsJob = null
        try {
            r?.disconnect()
            r?.release()
        } catch (_: Exception) {}
    }

    suspend fun setMicrophone(enabled: Boolean) {
        try {
            // Without a room this returns silently, and failures are logged, not thrown.
            val r = _room ?: return
            r.localParticipant?.setMicrophoneEnabled(enabled)
        } catch (e: Exception) {
            Log.e(TAG, "setMicrophone failed: ${e.message}")
        }
    }

    /**
     * Toggle between loud-speaker and earpiece via AudioSwitch's
     * available device list. Best-effort; without a room or an
     * AudioSwitchHandler the call is a no-op.
     */
    fun setSpeaker(enabled: Boolean) {
        try {
            val r = _room ?: return
            val handler = r.audioSwitchHandler ?: return
            val target = if (enabled) {
                handler.availableAudioDevices.firstOrNull { it is AudioDevice.Speakerphone }
            } else {
                handler.availableAudioDevices.firstOrNull { it is AudioDevice.Earpiece }
            }
            if (target != null) {
                handler.selectDevice(target)
            }
        } catch (e: Exception) {
            Log.e(TAG, "setSpeaker failed: ${e.message}")
        }
    }

    /**
     * Called at the end of connect, so each new room starts on the speakerphone when AudioSwitch
     * lists one.
     */
    private fun applySpeaker() = setSpeaker(true)

    companion object {
        private const val TAG = "RtcClient"
    }
}
