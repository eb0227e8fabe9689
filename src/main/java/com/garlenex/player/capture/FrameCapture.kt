package com.garlenex.player.capture

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * SurfaceView 帧截图工具。
 *
 * 使用 [PixelCopy] API（API 24+）从 SurfaceView 截取当前帧，
 * 支持保存为 JPEG 文件。
 */
object FrameCapture {

    /**
     * 截取当前帧并保存到文件。
     *
     * @param surfaceView 视频渲染 SurfaceView
     * @param outputFile 输出文件
     * @param quality JPEG 质量（0-100）
     * @return 是否成功
     */
    fun captureToFile(
        surfaceView: SurfaceView,
        outputFile: File,
        quality: Int = 90,
    ): Boolean {
        // A skipped or failed capture returns false without creating or touching outputFile.
        val bitmap = capture(surfaceView) ?: return false
        return try {
            FileOutputStream(outputFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            // Runs on success and failure alike, so the bitmap never outlives this call.
            bitmap.recycle()
        }
    }

    /**
     * 截取当前帧为 Bitmap。
     *
     * API < 24 或尺寸无效时返回 null；最多等待 2 秒。
     */
    fun capture(surfaceView: SurfaceView): Bitmap? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
        if (surfaceView.width <= 0 || surfaceView.height <= 0) return null

        // ARGB_8888 takes 4 bytes per pixel, so a 1920x1080 view needs about 8 MB.
        val bitmap = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        var success = false
        // The callback runs on a thread of its own, so a capture from the main thread is not
        // blocked by its own await.
        val callbackThread = HandlerThread("FrameCapture").apply { start() }

        PixelCopy.request(
            surfaceView,
            bitmap,
            { copyResult ->
                success = copyResult == PixelCopy.SUCCESS
                latch.countDown()
            },
            Handler(callbackThread.looper),
        )

        // The wait result is ignored: if the callback has not run within 2 seconds, success is
        // still false and null is returned.
        latch.await(2, TimeUnit.SECONDS)
        callbackThread.quitSafely()
        return if (success) bitmap else {
            bitmap.recycle()
            null
        }
    }
}
