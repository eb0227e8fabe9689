/*
 * Callback contract that the player invokes on its registered listeners for state, progress,
 * buffering, errors, first frame, video size, quality changes, source switches and skipped
 * segments.
 */
package com.garlenex.player

interface GarlenexPlayerListener {

    /** 播放状态变化 */
    fun onStateChanged(state: PlayState)

    /** 时间进度 (毫秒单位) */
    fun onProgress(currentMs: Long, totalMs: Long)

    /** 缓冲进度 (%) */
    fun onBuffering(percent: Int)

    /** 播放错误 */
    fun onError(code: Int, message: String)

    /** 首帧渲染 */
    fun onFirstFrameRendered()

    /** 视频尺寸变更(播放器内核回调) */
    fun onVideoSizeChanged(width: Int, height: Int)

    /** 码率切换 */
    fun onQualityChanged(quality: String)

    /** 异源切换 */
    fun onSourceSwitched(from: String, to: String)

    /** 片段跳过 */
    fun onSegmentSkipped(index: Int)
}
