package com.garlenex.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    @Test
    fun playUrlRunsToCompletion() {
        media(3000)
        val player = GarlenexPlayer(app)
        val listener = RecordingListener().also(player::addListener)
        player.play("http://media.test/video.mp4")
        idle(1000)
        assertEquals(listOf(PlayState.PREPARING, PlayState.PLAYING), listener.states)
        assertTrue(listener.progress.isNotEmpty())
        assertEquals(3000L, listener.progress.last().second)
        idle(3000)
        assertEquals(PlayState.COMPLETED, listener.states.last())
    }
}
