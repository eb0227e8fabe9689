/*
 * Tracks one preload's url, segment count, state and byte progress in volatile fields, so writes
 * on one thread are seen by others.
 */
package app.player.support

// ============================================================
// 数据模型
// ============================================================

/**
 * 预加载任务。
 *
 * Why 存在：内部用于追踪单个预加载任务的状态、进度和下载字节数。
 */
internal data class PreloadTask(
    val url: String,
    val segmentCount: Int,
    @Volatile var state: TaskState,
    @Volatile var loadedSegments: Int,
    @Volatile var bytesDownloaded: Long,
    @Volatile var totalBytes: Long
) {
    /**
     * Only changes state; data-class equality and hash include these mutable fields.
     */
    fun cancel() { state = TaskState.CANCELLED }
}
