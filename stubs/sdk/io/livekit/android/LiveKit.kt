// Stand-in for LiveKit's Android client (io.livekit:livekit-android), whose WebRTC core is native
// code that can't load under Robolectric and has no media server here. Only the members that
// RtcClient and CallController call, plus hooks for tests; see Room.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** The room made by the last [create]; tests reach the live call through it. */
    @Volatile
    var lastRoom: Room? = null
        private set

    /**
     * Records the room in lastRoom, which LiveKit itself does not have.
     */
    fun create(appContext: Context): Room = Room(appContext).also { lastRoom = it }
}
