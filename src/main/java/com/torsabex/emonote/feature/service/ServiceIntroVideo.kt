/*
 * Holds the intro video URL and one process-wide looping ExoPlayer for it. The header composable
 * attaches to the shared loader, which builds and prepares the player on first use and remembers
 * the application context. Later preload calls reuse that context, so preload does nothing until a
 * first attach has happened. isPlaying mirrors playWhenReady, toggle flips it, and leaving the
 * composition pauses the player without releasing it.
 */
package com.torsabex.emonote.feature.service

import android.content.Context
import android.view.TextureView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.torsabex.emonote.core.network.MediaUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 服务介绍视频地址。
 */
object ServiceIntroVideo {
    /**
     * The file name is percent-encoded UTF-8 so the URL stays ASCII. The host is the app's media
     * host (BuildConfig.BASE_URL without /api).
     */
    val URL: String =
        MediaUrl.PUBLIC_HOST + "/public/%E6%9C%8D%E5%8A%A1%E4%BB%8B%E7%BB%8D%E8%A7%86%E9%A2%91.mp4"

    /** 预加载介绍视频 */
    fun preload() = ServiceIntroVideoLoader.preload()
}

/**
 * 介绍视频播放器（进程内共享一份）：循环播放 [ServiceIntroVideo.URL]，[isPlaying] 跟随播放/暂停。
 */
class ServiceIntroVideoLoader private constructor() {
    private var player: ExoPlayer? = null
    /**
     * Set only inside attach, so this is the context that preload falls back on.
     */
    private var appContext: Context? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /** 创建并缓冲播放器（已创建则复用）。 */
    internal fun attach(context: Context): ExoPlayer {
        // Once a player exists, every attach returns it, whatever context is passed.
        player?.let { return it }
        appContext = context.applicationContext
        return ExoPlayer.Builder(context.applicationContext).build().also { p ->
            p.repeatMode = Player.REPEAT_MODE_ONE
            p.addListener(object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // Follows the play/pause request rather than actual rendering, so it can be
                    // true while the video is still buffering.
                    _isPlaying.value = playWhenReady
                }
            })
            p.setMediaItem(MediaItem.fromUri(ServiceIntroVideo.URL))
            // prepare starts loading without requesting playback, so playWhenReady stays false
            // until toggle calls play.
            p.prepare()
            player = p
        }
    }

    fun toggle() {
        val p = player ?: return
        // Does nothing before the first attach.
        if (p.playWhenReady) p.pause() else p.play()
    }

    internal fun pause() {
        player?.pause()
    }

    companion object {
        val shared = ServiceIntroVideoLoader()

        /** 已知 Context 时提前创建并缓冲播放器。 */
        fun preload() {
            shared.appContext?.let { shared.attach(it) }
        }
    }
}

/** 介绍视频画面；离开组合时暂停。 */
@Composable
fun ServiceIntroVideoHeader(headerHeight: Dp) {
    val context = LocalContext.current
    val loader = remember { ServiceIntroVideoLoader.shared }
    val player = remember { loader.attach(context) }
    // Only pauses; the shared player and its buffered media stay alive for the next time the
    // header is shown.
    DisposableEffect(loader) { onDispose { loader.pause() } }
    AndroidView(
        factory = { TextureView(it).also { view -> player.setVideoTextureView(view) } },
        modifier = Modifier.fillMaxWidth().height(headerHeight),
        onRelease = { player.clearVideoTextureView(it) },
    )
}
