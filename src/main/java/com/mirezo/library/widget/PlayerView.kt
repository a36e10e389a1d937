/*
 * Hosts a full-size TextureView and ties a MediaPlayer's lifetime to its surface texture. When the
 * texture becomes available, the listener wraps it in a Surface and builds a configured player
 * drawing to it. When the texture is destroyed, the player is reset and released, and the player
 * and Surface are both cleared. mediaPlayer is null while no texture exists.
 */
package com.mirezo.library.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

/**
 * Description :播放视频占位控件
 */
class PlayerView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context,attr,defStyle,0) {

    private var textureView = TextureView(context)
    private val preparedListener: MediaPlayer.OnPreparedListener
    private var surfaceListener: TextureView.SurfaceTextureListener? = null
    private var mediaPlayer: MediaPlayer? = null

    init {
        // MATCH_PARENT makes the texture fill the whole frame.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(textureView, params)
        surfaceListener = object : TextureView.SurfaceTextureListener {
            // Created on each availability and released with its texture.
            private var surface: Surface? = null
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                // The destroy callback sets surface back to null, so each new texture normally
                // gets its own Surface.
                if (surface == null)
                    surface = Surface(surfaceTexture)
                // Every availability builds a new player and overwrites mediaPlayer.
                initMediaPlayer(surface!!)
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                // The player is reset and released before the Surface, so it stops using the
                // Surface before that Surface is freed.
                mediaPlayer?.run {
                    reset()
                    release()
                }
                mediaPlayer = null
                surface?.release()
                surface = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
        }
        textureView.surfaceTextureListener = surfaceListener
        // preparedListener is a val without an initializer, so it must be assigned in init.
        preparedListener = MediaPlayer.OnPreparedListener {

        }
    }

    private fun initMediaPlayer(surface: Surface) {
        val player = MediaPlayer()
        player.setSurface(surface)
        // The flag requests hardware audio/video sync, and the usage and content type mark the
        // audio as movie media.
        player.setAudioAttributes(AudioAttributes.Builder()
                .setFlags(AudioAttributes.FLAG_HW_AV_SYNC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        player.setScreenOnWhilePlaying(true)
        // Plays once and does not repeat.
        player.isLooping = false
        player.setOnPreparedListener(preparedListener)
        mediaPlayer = player
    }
}
