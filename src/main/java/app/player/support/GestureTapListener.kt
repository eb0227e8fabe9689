/*
 * Maps taps on the player view to the gesture controller. A confirmed single tap always fires
 * onSingleTap, whatever the enabled flag says.
 */
package app.player.support

import android.view.GestureDetector
import android.view.MotionEvent
import com.garlenex.player.PlayState
import com.garlenex.player.gesture.GestureController

fun GestureTapListener(controller: GestureController): GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean { controller.onSingleTap?.invoke(); return true }
    override fun onDoubleTap(e: MotionEvent): Boolean {
        // When disabled, double taps are left unconsumed. In states other than PLAYING or PAUSED,
        // a double tap is consumed but does nothing.
        if (!controller.enabled) return false
        if (controller.player.state == PlayState.PLAYING) controller.player.pause()
        else if (controller.player.state == PlayState.PAUSED) controller.player.resume()
        return true
    }
}
