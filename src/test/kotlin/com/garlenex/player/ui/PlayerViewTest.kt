/*
 * Drives GarlenexPlayerView, attached before playback to a real GarlenexPlayer over
 * ShadowMediaPlayer, in a 1000×600 layout with a 10 s clip. The first test checks progress,
 * buffering, resolution and error display. The second checks that taps, double taps, a horizontal
 * drag, the seek bar and the centre button control the player. The last checks that a disabled
 * GestureController set as touch listener leaves the player untouched.
 */
package com.garlenex.player.ui

import android.app.Activity
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.PlayState
import com.garlenex.player.gesture.GestureController
import com.garlenex.player.idle
import com.garlenex.player.media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = GarlenexPlayerView(activity).also { activity.setContentView(it, LayoutParams(1000, 600)) }
    private val player = GarlenexPlayer(activity).also(view::attach)

    private fun play(setup: ShadowMediaPlayerInfo = {}) {
        media(10_000, setup)
        player.play("http://media.test/v.mp4")
        // Idles past the 100 ms prepare delay so the player is playing on return.
        idle(200)
    }

    private fun touch(action: Int, x: Float, downTime: Long) {
        // Every touch is at y=150 and shares the downTime of its gesture, so the events read as
        // one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 150f, 0))
    }

    private fun tap(x: Float = 200f) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, down)
        touch(MotionEvent.ACTION_UP, x, down)
    }

    @Test
    fun playingThroughTheViewFollowsProgressBufferingSizeAndErrors() {
        play {
            scheduleEventAtOffset(100) { mp, _ ->
                ReflectionHelpers.getField<MediaPlayer.OnBufferingUpdateListener>(mp, "mOnBufferingUpdateListener").onBufferingUpdate(mp, 40)
                ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(mp, "mOnVideoSizeChangedListener").onVideoSizeChanged(mp, 1920, 1080)
            }
            // An error with what=1 and extra=0 at 3 s.
            scheduleErrorAtOffset(3000, 1, 0)
        }
        assertEquals(View.GONE, view.centerPlayButton.visibility)
        idle(2000)
        // Progress is in thousandths of the duration: 2000 of 10,000 ms gives 200, give or take 60
        // for timing.
        assertEquals(200.0, view.seekBar.progress.toDouble(), 60.0)
        assertEquals("00:02", view.currentTimeView.text.toString())
        assertEquals("00:10", view.durationView.text.toString())
        // 40% buffered gives 400 thousandths.
        assertEquals(400, view.seekBar.secondaryProgress)
        assertEquals("1080p", view.resolutionLabel.text.toString())

        // 2.2 s plus 1.2 s passes the 3 s error.
        idle(1200)
        assertEquals(PlayState.ERROR, player.state)
        // The hint shows the error text with the code and detail that were passed in.
        assertEquals("不明なエラー (code=1, detail=0)", view.hintView.text.toString())
        assertEquals(View.VISIBLE, view.hintView.visibility)
        assertEquals(View.VISIBLE, view.centerPlayButton.visibility)
    }

    @Test
    fun tapsSwipesSeekBarAndCentreButtonControlThePlayer() {
        play()
        // A single tap toggles the controls, first hiding and then showing them. The 400 ms idle
        // gives time for the tap to be handled as a single tap.
        tap(); idle(400)
        assertFalse(view.isControlsVisible)
        tap(); idle(400)
        assertTrue(view.isControlsVisible)

        // Two taps 50 ms apart form a double tap, which toggles pause and play.
        tap(); idle(50); tap(); idle(400)
        assertEquals(PlayState.PAUSED, player.state)
        tap(); idle(50); tap(); idle(400)
        assertEquals(PlayState.PLAYING, player.state)

        val down = SystemClock.uptimeMillis()
        val from = player.currentPosition
        // A 500 px drag to the right must seek exactly 5000 ms forward and show the target in the
        // indicator.
        touch(MotionEvent.ACTION_DOWN, 100f, down)
        touch(MotionEvent.ACTION_MOVE, 400f, down)
        touch(MotionEvent.ACTION_MOVE, 600f, down)
        touch(MotionEvent.ACTION_UP, 600f, down)
        idle()
        val target = from + 5000
        // Assumes the target stays under 10 s, so the seconds field has a single digit.
        assertEquals("00:0${target / 1000} / 00:10", view.gestureIndicator.text.toString())
        assertEquals(View.VISIBLE, view.gestureIndicator.visibility)
        assertEquals(target.toDouble(), player.currentPosition.toDouble(), 50.0)
        idle(1500)
        // The indicator hides again within 1.5 s.
        assertEquals(View.GONE, view.gestureIndicator.visibility)

        val listener = shadowOf(view.seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(view.seekBar)
        assertTrue(view.draggingSeekBar)
        // Progress 250 maps to 2500 ms once tracking stops.
        view.seekBar.progress = 250
        listener.onStopTrackingTouch(view.seekBar)
        idle()
        assertEquals(2500.0, player.currentPosition.toDouble(), 50.0)

        // The centre button toggles pause and play.
        view.centerPlayButton.performClick()
        assertEquals(PlayState.PAUSED, player.state)
        view.centerPlayButton.performClick()
        assertEquals(PlayState.PLAYING, player.state)
    }

    @Test
    fun aDisabledControllerLeavesThePlayerAlone() {
        play()
        val infos = mutableListOf<String>()
        // With enabled = false, the drag and the double tap must produce no info callbacks and
        // leave the player PLAYING.
        val controller = GestureController(activity, player).apply { enabled = false; onGestureInfo = { infos += it } }
        view.setOnTouchListener(controller)
        val from = player.currentPosition
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 100f, down)
        touch(MotionEvent.ACTION_MOVE, 600f, down)
        touch(MotionEvent.ACTION_UP, 600f, down)
        tap(); idle(50); tap(); idle(400)
        assertEquals(emptyList<String>(), infos)
        assertEquals(PlayState.PLAYING, player.state)
        // Only time moves the position: 50 + 400 ms idled gives from + 450, within 60 ms.
        assertEquals(from + 450.0, player.currentPosition.toDouble(), 60.0)
    }
}

/**
 * Receiver type of media()'s setup block, so play() can pass scheduled events through.
 */
private typealias ShadowMediaPlayerInfo = org.robolectric.shadows.ShadowMediaPlayer.MediaInfo.(String) -> Unit
