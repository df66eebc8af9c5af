// Stand-in for LiveKit's participants (see io.livekit.android.LiveKit).
package io.livekit.android.room.participant

import io.livekit.android.room.track.TrackPublication

open class Participant(val identity: Identity?, trackPublications: Map<String, TrackPublication>) {
    data class Identity(val value: String)

    val trackPublications: Map<String, TrackPublication> = trackPublications
}

class RemoteParticipant(identity: Identity, trackPublications: Map<String, TrackPublication>) :
    Participant(identity, trackPublications)

class LocalParticipant : Participant(null, emptyMap()) {
    @Volatile var isMicrophoneEnabled: Boolean = false
        private set

    /**
     * Only sets the flag and always returns true; LiveKit's publishes a microphone track.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }
}
