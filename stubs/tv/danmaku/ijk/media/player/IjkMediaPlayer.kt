// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player), whose native engine no
// registry serves and which could not run on the JVM. It keeps only the members that IjkBridge and
// GarlenexPlayer call, hands the playing on to android.media.MediaPlayer (ShadowMediaPlayer under
// Robolectric) and passes its events through unchanged.
package tv.danmaku.ijk.media.player

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.view.Surface

class IjkMediaPlayer {

    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_PLAYER = 4

        /** There is no native library to load. */
        @JvmStatic fun loadLibrariesOnce(libLoader: Any?) {}

        /** There is no native profiler to start. */
        @JvmStatic fun native_profileBegin(libName: String) {}
    }

    private val mediaPlayer = MediaPlayer()
    private val eventHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /** Options by category and name, as the native engine would receive them. */
    val options = HashMap<Int, HashMap<String, Any>>()

    var speed = 1.0f
        private set

    /** The surface last handed to the engine. */
    var surface: Surface? = null
        private set

    fun setOption(category: Int, name: String, value: Long) {
        options.getOrPut(category) { HashMap() }[name] = value
    }

    fun setOption(category: Int, name: String, value: String) {
        options.getOrPut(category) { HashMap() }[name] = value
    }

    /** The "headers" format option, CRLF-separated "Name: value" lines, goes with the request. */
    fun setDataSource(url: String) {
        val headerText = options[OPT_CATEGORY_FORMAT]?.get("headers") as? String
        if (headerText == null) {
            mediaPlayer.setDataSource(url)
        } else {
            mediaPlayer.setDataSource(url, headerText.split("\r\n").associate {
                it.substringBefore(": ") to it.substringAfter(": ")
            })
        }
    }

    fun prepareAsync() = mediaPlayer.prepareAsync()
    fun start() {
        mediaPlayer.start()
        mediaPlayer.playbackParams = PlaybackParams().setSpeed(speed)
    }
    fun pause() = mediaPlayer.pause()
    fun seekTo(msec: Long) = mediaPlayer.seekTo(msec.toInt())
    /** MediaPlayer takes a speed only once it has a source, so it is also applied at every start. */
    fun setSpeed(speed: Float) {
        this.speed = speed
        if (mediaPlayer.isPlaying) mediaPlayer.playbackParams = PlaybackParams().setSpeed(speed)
    }
    fun release() = mediaPlayer.release()

    fun setSurface(surface: Surface) {
        this.surface = surface
        mediaPlayer.setSurface(surface)
    }

    val duration: Long get() = mediaPlayer.duration.toLong()
    val currentPosition: Long get() = mediaPlayer.currentPosition.toLong()

    /**
     * Posted, as ijk's event handler posts it, so that a start() in the listener runs after
     * MediaPlayer's own event dispatch and not inside it.
     */
    fun setOnPreparedListener(listener: (IjkMediaPlayer) -> Unit) {
        mediaPlayer.setOnPreparedListener { eventHandler.post { listener(this) } }
    }

    fun setOnCompletionListener(listener: (IjkMediaPlayer) -> Unit) {
        mediaPlayer.setOnCompletionListener { listener(this) }
    }

    fun setOnErrorListener(listener: (IjkMediaPlayer, Int, Int) -> Boolean) {
        mediaPlayer.setOnErrorListener { _, what, extra -> listener(this, what, extra) }
    }

    fun setOnInfoListener(listener: (IjkMediaPlayer, Int, Int) -> Boolean) {
        mediaPlayer.setOnInfoListener { _, what, extra -> listener(this, what, extra) }
    }

    fun setOnBufferingUpdateListener(listener: (IjkMediaPlayer, Int) -> Unit) {
        mediaPlayer.setOnBufferingUpdateListener { _, percent -> listener(this, percent) }
    }

    /** MediaPlayer reports no sample aspect ratio, so sarNum and sarDen are 1. */
    fun setOnVideoSizeChangedListener(listener: (IjkMediaPlayer, Int, Int, Int, Int) -> Unit) {
        mediaPlayer.setOnVideoSizeChangedListener { _, width, height -> listener(this, width, height, 1, 1) }
    }
}
