/*
 * Media3 renderers factory that keeps the default decoders and changes only the audio sink.
 * Decoded PCM passes through a TeeAudioProcessor, which copies it to pcmTap before it reaches the
 * device.
 */
package com.torsabex.emonote.feature.mirror

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor

/**
 * 镜音层的渲染器装配：复用 Media3 默认解码链，仅把其 [AudioSink] 换成带 [TeeAudioProcessor]
 * 的版本──解码后的 PCM 在送设备前被镜本旁路。
 */
@OptIn(UnstableApi::class)
internal class MirrorVoiceRenderersFactory(
    context: Context,
    private val pcmTap: MirrorVoicePcmTap,
) : DefaultRenderersFactory(context) {
    /**
     * TeeAudioProcessor passes audio on unchanged, so pcmTap receives the same PCM that is played.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioOutputPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf<AudioProcessor>(TeeAudioProcessor(pcmTap)))
            .build()
}
