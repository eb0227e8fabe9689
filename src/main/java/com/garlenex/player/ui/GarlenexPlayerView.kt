/*
 * Builds all child views in field initialisers and stacks them in init over the surface in the
 * order they are added. The seek bar uses a 0–1000 scale that the player's duration turns into
 * milliseconds. Player events come back through a relay listener and touches through a gesture
 * controller. The gesture indicator is shown and then hidden later by a delayed main-thread task,
 * and each new show replaces the task still waiting.
 */
package com.garlenex.player.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import app.player.support.GestureIndicatorFader
import app.player.support.GestureInfoPoster
import app.player.support.PlaybackToggleAction
import app.player.support.PlayerEventRelay
import app.player.support.TogglePlaybackAction
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.GarlenexSurfaceView
import com.garlenex.player.PlayState
import com.garlenex.player.gesture.GestureController

/**
 * The view an app puts on its screen: the video surface with a control bar, a loading indicator,
 * a hint, a centre play button and a gesture indicator over it. attach(player) joins it to a
 * player.
 */
class GarlenexPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val surfaceView = GarlenexSurfaceView(context)
    internal val mainHandler = Handler(Looper.getMainLooper())

    internal val currentTimeView = label()
    internal val durationView = label()
    internal val resolutionLabel = label()
    /**
     * Progress is parts per thousand of the duration. For example, 250 on a 20 000 ms item means 5
     * 000 ms.
     */
    internal val seekBar = SeekBar(context).apply { max = 1000 }
    private val controlBar = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(OVERLAY)
        addView(currentTimeView)
        // Zero width with weight 1 gives the seek bar all the space the labels leave free.
        addView(seekBar, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(durationView)
        addView(resolutionLabel)
    }
    internal val loadingIndicator = ProgressBar(context).apply { visibility = View.GONE }
    internal val hintView = label().apply { visibility = View.GONE }
    internal val centerPlayButton = Button(context).apply { text = "Play" }
    internal val gestureIndicator = label().apply { visibility = View.GONE }

    /** Set while the user drags the seek bar, so progress reports leave it alone. */
    internal var draggingSeekBar = false

    private var player: GarlenexPlayer? = null
    /**
     * Each call to fader yields the Runnable that is posted after the show time, and fadeTask
     * keeps the latest one so that it can be withdrawn.
     */
    private val fader = GestureIndicatorFader(this)
    private var fadeTask: Runnable? = null

    val isControlsVisible: Boolean get() = controlBar.visibility == View.VISIBLE

    /**
     * Add order is draw order: the surface is at the bottom and the gesture indicator, added last,
     * is drawn on top.
     */
    init {
        setBackgroundColor(Color.BLACK)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controlBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(loadingIndicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(centerPlayButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(hintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP))
        addView(gestureIndicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) { draggingSeekBar = true }
            // Seeking happens once, when the drag ends, rather than on every progress change. The
            // multiplication is done in Long before the division, so 20 000 × 250 / 1000 gives
            // exactly 5 000 ms.
            override fun onStopTrackingTouch(bar: SeekBar) {
                draggingSeekBar = false
                // Before attach the player is null, so a drag only moves the bar.
                player?.let { it.seekTo(it.duration * bar.progress / 1000) }
            }
        })
    }

    /** Joins this view to a player: its surface, its events, its gestures and the centre button. */
    fun attach(player: GarlenexPlayer) {
        this.player = player
        // Hands this view's surface to the player so that video renders into it.
        player.bindView(surfaceView)
        player.addListener(PlayerEventRelay(this, resolutionLabel))
        val controller = GestureController(context, player)
        // A single tap goes to an action built on this view, while the centre button uses one
        // built on the player.
        controller.onSingleTap = PlaybackToggleAction(this)
        controller.onGestureInfo = GestureInfoPoster(this)
        setOnTouchListener(controller)
        val toggle = TogglePlaybackAction(player)
        // The toggle is created once and shared by every click.
        centerPlayButton.setOnClickListener { toggle() }
    }

    fun showControls() { controlBar.visibility = View.VISIBLE }
    fun hideControls() { controlBar.visibility = View.GONE }

    internal fun showGestureIndicator(text: String) {
        // Withdrawing the waiting task and cancelling any running animation first lets a new
        // gesture start at full opacity with a full show time, instead of being cut short by an
        // earlier timer.
        fadeTask?.let { mainHandler.removeCallbacks(it) }
        gestureIndicator.animate().cancel()
        gestureIndicator.text = text
        gestureIndicator.alpha = 1f
        gestureIndicator.visibility = View.VISIBLE
        // The task runs after INDICATOR_SHOW_MS; only the newest one stays pending.
        fadeTask = fader().also { mainHandler.postDelayed(it, INDICATOR_SHOW_MS) }
    }

    /**
     * Keeps whole seconds only. For example, 61 500 ms becomes 61 s, which DateUtils shows as
     * 01:01.
     */
    internal fun formatTime(ms: Long): String = DateUtils.formatElapsedTime(ms / 1000)

    /**
     * The loading indicator shows for PREPARING and BUFFERING, and the centre button hides only in
     * PLAYING. The hint is cleared only on PLAYING, so a hint set earlier stays up through PAUSED
     * or ERROR.
     */
    internal fun updateUIForState(state: PlayState) {
        loadingIndicator.visibility =
            if (state == PlayState.PREPARING || state == PlayState.BUFFERING) View.VISIBLE else View.GONE
        centerPlayButton.visibility = if (state == PlayState.PLAYING) View.GONE else View.VISIBLE
        if (state == PlayState.PLAYING) {
            hintView.text = ""
            hintView.visibility = View.GONE
        }
    }

    /**
     * Every text overlay is built here, with the same colours and padding.
     */
    private fun label() = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(OVERLAY)
        setPadding(12, 6, 12, 6)
    }

    private companion object {
        /** Translucent black behind white text keeps it readable over video. */
        const val OVERLAY = 0x99000000.toInt()
        /**
         * How long, in ms, the gesture indicator stays up before its delayed task runs.
         */
        const val INDICATOR_SHOW_MS = 1000L
    }
}
