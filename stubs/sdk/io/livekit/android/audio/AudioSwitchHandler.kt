// Stand-in for LiveKit's AudioSwitchHandler (see io.livekit.android.LiveKit): the device list of a
// phone (earpiece and speaker) over the served AudioSwitch types, and the device last selected.
package io.livekit.android.audio

import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler {
    // AudioSwitch's device constructors are internal to Kotlin callers; they are public in bytecode.
    val availableAudioDevices: List<AudioDevice> = listOf(
        AudioDevice.Earpiece::class.java.getConstructor(String::class.java).newInstance("Earpiece"),
        AudioDevice.Speakerphone::class.java.getConstructor(String::class.java).newInstance("Speakerphone"),
    )

    @Volatile var selectedAudioDevice: AudioDevice? = availableAudioDevices.first()
        private set

    /**
     * Only records the choice; unlike LiveKit, no audio is routed to the device.
     */
    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
    }
}
