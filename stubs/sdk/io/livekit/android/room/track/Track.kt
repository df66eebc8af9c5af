// Stand-in for LiveKit's tracks and publications (see io.livekit.android.LiveKit).
package io.livekit.android.room.track

class Track(val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNKNOWN }
}

class TrackPublication(
    val sid: String,
    val kind: Track.Kind,
    val track: Track?,
    val subscribed: Boolean,
)
