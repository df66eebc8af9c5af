/*
 * Routes MediaPlayer video output to a TextureView: a Surface wrapping the texture is handed over
 * when it becomes available, and the player is detached when it is destroyed.
 */
package com.torsabex.emonote.feature.diary

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

/** 把 MediaPlayer 的输出 Surface 绑到 TextureView 上，销毁时解绑。 */
private class HomeIntroVideoSurfaceListener(
    private val player: MediaPlayer,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // runCatching keeps a player in an illegal state from throwing inside the view callback.
        runCatching { player.setSurface(Surface(st)) }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        runCatching { player.setSurface(null) }
        // Returning true lets TextureView release the SurfaceTexture itself right away.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
}
