/*
 * Tests how GarlenexPlayer reacts to system events under Robolectric. It covers network loss and
 * return under each NetworkPolicy, preload segment counts by transport type, and the
 * background-play service with its notification actions and the audio-becoming-noisy broadcast.
 * Network changes are faked by calling every callback registered with the shadow
 * ConnectivityManager, so only callbacks the player has registered see them.
 */
package com.garlenex.player.internal

import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.PlayState
import com.garlenex.player.app
import com.garlenex.player.idle
import com.garlenex.player.media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SystemTest {
    private val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Prepares a 60 s clip and plays it, idling 200 ms past the prepare delay. It fails at once if
     * the player is not PLAYING.
     */
    private fun playingPlayer() = GarlenexPlayer(app).also {
        media(60_000)
        it.play("http://media.test/v.mp4")
        idle(200)
        assertEquals(PlayState.PLAYING, it.state)
    }

    private fun network(lost: Boolean) = shadowOf(cm).networkCallbacks.forEach {
        if (lost) it.onLost(ShadowNetwork.newInstance(1)) else it.onAvailable(ShadowNetwork.newInstance(1))
    }

    @Test
    fun autoPausePolicyPausesOnLossAndResumesOnReturn() {
        val player = playingPlayer()
        player.networkPolicy = NetworkPolicy.AUTO_PAUSE
        player.pause()
        // Under AUTO_PAUSE, a network return must not resume a player the user paused. Only a
        // pause caused by the loss is undone when the network comes back.
        network(lost = true); network(lost = false); idle()
        assertEquals(PlayState.PAUSED, player.state)
        player.resume()
        network(lost = true); idle()
        assertEquals(PlayState.PAUSED, player.state)
        network(lost = false); idle()
        assertEquals(PlayState.PLAYING, player.state)

        // BUFFER_ONLY keeps playing through a loss.
        player.networkPolicy = NetworkPolicy.BUFFER_ONLY
        network(lost = true); idle()
        assertEquals(PlayState.PLAYING, player.state)
    }

    @Test
    fun preloadSegmentsFollowTheNetworkType() {
        val player = GarlenexPlayer(app)
        // Sets the active network's transport, preloads, and reads the segments= value from the
        // detail of the newest trace entry. The request asks for 3, yet Wi-Fi gives 5 and cellular
        // 1, so the transport decides the count.
        fun segmentsOn(transport: Int, url: String): String {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            player.preload(url, 3)
            return player.getPlaybackTrace().last().detail.substringAfter("segments=").substringBefore(",")
        }
        assertEquals("5", segmentsOn(NetworkCapabilities.TRANSPORT_WIFI, "http://127.0.0.1:1/a.mp4"))
        assertEquals("1", segmentsOn(NetworkCapabilities.TRANSPORT_CELLULAR, "http://127.0.0.1:1/b.mp4"))
        // Reports the transport that was set last.
        assertEquals("CELLULAR", player.getDeviceInfo().networkType)
    }

    @Test
    fun backgroundPlayRunsAForegroundServiceThatControlsThePlayer() {
        val player = playingPlayer()
        player.enableBackgroundPlay(true)
        val started = shadowOf(app).nextStartedService
        assertEquals(BackgroundPlayService::class.java.name, started.component!!.className)
        // Delivers the very intent enableBackgroundPlay started to a built service, which must
        // then be in the foreground with a notification.
        val controller = Robolectric.buildService(BackgroundPlayService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertFalse(shadowOf(controller.get()).isForegroundStopped)
        // The destructuring expects at least two actions, play/pause first and stop second.
        val (playPause, stop) = notification.actions.map { shadowOf(it.actionIntent).savedIntent }

        // The same play/pause intent toggles: the first delivery pauses and the second plays.
        controller.withIntent(playPause).startCommand(0, 2)
        assertEquals(PlayState.PAUSED, player.state)
        controller.withIntent(playPause).startCommand(0, 3)
        assertEquals(PlayState.PLAYING, player.state)
        // The noisy-audio broadcast is delivered on the main looper, hence idle() before the
        // check.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); idle()
        assertEquals(PlayState.PAUSED, player.state)
        controller.withIntent(stop).startCommand(0, 4)
        assertEquals(PlayState.IDLE, player.state)

        player.enableBackgroundPlay(false)
        // Disabling stops the same service class that enabling started.
        assertEquals(BackgroundPlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
