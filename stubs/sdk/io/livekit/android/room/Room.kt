// Stand-in for LiveKit's Room (see io.livekit.android.LiveKit). connect() takes the URL and token
// the backend gave (empty ones fail); once connected the advisor's audio track shows as subscribed.
// Tests can drop and restore the connection with simulateConnectionLost/simulateConnectionRestored.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Room internal constructor(val context: Context) {
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val eventBus = EventListenable<RoomEvent>()
    val events: EventListenable<RoomEvent> get() = eventBus

    @Volatile var state: State = State.DISCONNECTED
        private set
    var url: String? = null
        private set
    var token: String? = null
        private set

    val localParticipant = LocalParticipant()
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = synchronized(remotes) { remotes.toMap() }
    var audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()

    suspend fun connect(url: String, token: String) {
        if (url.isEmpty()) throw IllegalArgumentException("LiveKit url is empty")
        if (token.isEmpty()) throw IllegalArgumentException("LiveKit token is empty")
        state = State.CONNECTING
        this.url = url
        this.token = token
        state = State.CONNECTED
        // The advisor is already in the room: its audio track is subscribed shortly after joining.
        val track = Track(Track.Kind.AUDIO)
        val publication = TrackPublication(sid = "TR_advisor_audio", kind = Track.Kind.AUDIO, track = track, subscribed = true)
        val identity = Participant.Identity("advisor")
        val advisor = RemoteParticipant(identity, mapOf(publication.sid to publication))
        synchronized(remotes) { remotes[identity] = advisor }
        // Unlike LiveKit, no server is involved: the advisor's track event fires 200 ms later, and
        // only if still connected.
        scope.launch {
            delay(200)
            if (state == State.CONNECTED) eventBus.emit(RoomEvent.TrackSubscribed(this@Room, track, publication, advisor))
        }
    }

    fun disconnect() {
        state = State.DISCONNECTED
        synchronized(remotes) { remotes.clear() }
        eventBus.emit(RoomEvent.Disconnected(this))
    }

    fun release() {
        disconnect()
        scope.cancel()
    }

    /** Test hook: the media connection drops and LiveKit starts reconnecting. */
    fun simulateConnectionLost() {
        if (state != State.CONNECTED) return
        state = State.RECONNECTING
        eventBus.emit(RoomEvent.Reconnecting(this))
    }

    /** Test hook: the media connection comes back. */
    fun simulateConnectionRestored() {
        if (state != State.RECONNECTING) return
        state = State.CONNECTED
        eventBus.emit(RoomEvent.Reconnected(this))
    }
}
