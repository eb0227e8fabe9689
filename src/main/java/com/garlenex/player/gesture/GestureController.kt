package com.garlenex.player.gesture

import android.content.Context
import android.text.format.DateUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import app.player.support.GestureTapListener
import com.garlenex.player.GarlenexPlayer
import kotlin.math.abs

/**
 * Turns a view's touches into player gestures: a single tap goes to onSingleTap, a double tap
 * pauses or resumes, and a horizontal swipe previews its target time through onGestureInfo and
 * seeks there when the finger lifts. A swipe across the whole view spans the whole duration.
 */
class GestureController(context: Context, val player: GarlenexPlayer) : View.OnTouchListener {
    var enabled = true
    var onSingleTap: (() -> Unit)? = null
    var onGestureInfo: ((String) -> Unit)? = null

    private val detector = GestureDetector(context, GestureTapListener(this))
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downPosition = 0L
    private var seekTarget = -1L

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downPosition = player.currentPosition
                seekTarget = -1L
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                if (enabled && v.width > 0 && (seekTarget >= 0 || abs(dx) > touchSlop)) {
                    val duration = player.duration
                    seekTarget = (downPosition + (dx / v.width * duration).toLong()).coerceIn(0L, duration)
                    onGestureInfo?.invoke(
                        DateUtils.formatElapsedTime(seekTarget / 1000) + " / " + DateUtils.formatElapsedTime(duration / 1000)
                    )
                }
            }
            MotionEvent.ACTION_UP -> {
                if (enabled && seekTarget >= 0) player.seekTo(seekTarget)
                seekTarget = -1L
            }
        }
        return true
    }
}
