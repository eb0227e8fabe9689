/*
 * Runs one playback session under Robolectric the way an app would: it initialises the SDK, builds
 * an activity, puts a player view on it, attaches a player and registers a listener that prints
 * every callback. It then plays a URL, pauses, resumes and seeks, idling the main looper between
 * steps so that posted work and the simulated media player's timers get to run. At the end it
 * prints a metrics snapshot and, after release, the recorded playback trace.
 */
import android.app.Activity
import android.os.Looper
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.GarlenexPlayerListener
import com.garlenex.player.GarlenexSDK
import com.garlenex.player.PlayState
import com.garlenex.player.ui.GarlenexPlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * A host program that uses the SDK as an app does, run under Robolectric:
 *   mvn -q test -Dtest=PlayerExample -Durl=https://cdn.example/movie.mp4
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {

    /** Lets the main thread run, as an app's would, for the given time. */
    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        // A missing or blank url property falls back to the default, so the example also runs
        // without -Durl.
        val url = System.getProperty("url")?.takeIf { it.isNotBlank() } ?: "https://cdn.example/movie.mp4"
        // The host's only part: the media at any URL lasts 20 seconds and prepares in 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20_000, 300) }

        GarlenexSDK.init()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = GarlenexPlayerView(activity).also(activity::setContentView)
        val player = GarlenexPlayer(activity)
        view.attach(player)
        player.addListener(object : GarlenexPlayerListener {
            override fun onStateChanged(state: PlayState) = println("state: $state")
            override fun onProgress(currentMs: Long, totalMs: Long) = println("progress: $currentMs / $totalMs ms")
            override fun onBuffering(percent: Int) = println("buffered: $percent%")
            override fun onError(code: Int, message: String) = println("error $code: $message")
            override fun onFirstFrameRendered() = println("first frame")
            override fun onVideoSizeChanged(width: Int, height: Int) = println("video: ${width}x$height")
            override fun onQualityChanged(quality: String) = println("quality: $quality")
            override fun onSourceSwitched(from: String, to: String) = println("source: $from -> $to")
            override fun onSegmentSkipped(index: Int) = println("segment skipped: $index")
        })

        println("playing $url")
        player.play(url)
        // Nothing moves until the main looper is idled: the simulated prepare, progress reports
        // and state changes are all delivered on the main thread, so every call is followed by a
        // runFor.
        runFor(2000)
        player.pause()
        runFor(1000)
        player.resume()
        runFor(1000)
        // 15 000 ms lies inside the 20 000 ms media, and only one more second runs after it, so
        // playback reaches 16 000 ms and never completes.
        player.seekTo(15_000)
        runFor(1000)
        println("metrics: ${player.getMetricsSnapshot()}")
        player.release()
        // The trace is read after release, so it also holds the entry that release itself adds.
        player.getPlaybackTrace().forEach { println("trace: ${it.event} ${it.detail}") }
    }
}
