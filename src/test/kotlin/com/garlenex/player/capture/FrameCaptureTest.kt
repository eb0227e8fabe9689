/*
 * Checks FrameCapture.captureToFile on a SurfaceView laid out at 64×48 and on one never laid out.
 * The laid-out view must yield true and a file starting with the JPEG start-of-image marker, and
 * the zero-size view must yield false and no file.
 */
package com.garlenex.player.capture

import android.app.Activity
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams
import com.garlenex.player.idle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class FrameCaptureTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val output = File(activity.cacheDir, "frame.jpg")

    /** Captures off the main thread while the main looper runs, as an app's worker would. */
    private fun captureFromWorker(view: SurfaceView): Boolean {
        val result = Executors.newSingleThreadExecutor().submit<Boolean> { FrameCapture.captureToFile(view, output) }
        // Pumps the main looper in 10 ms steps while the worker runs. Without this, a capture that
        // waits on work posted to the main thread would never finish.
        while (!result.isDone) { idle(10); Thread.sleep(5) }
        return result.get()
    }

    @Test
    fun capturesALaidOutSurfaceViewAsJpeg() {
        val view = SurfaceView(activity)
        activity.setContentView(view, LayoutParams(64, 48))
        idle()
        assertTrue(captureFromWorker(view))
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), output.readBytes().copyOf(2))
    }

    @Test
    fun aViewOfSizeZeroGivesFalseAndNoFile() {
        assertFalse(captureFromWorker(SurfaceView(activity)))
        assertFalse(output.exists())
    }
}
