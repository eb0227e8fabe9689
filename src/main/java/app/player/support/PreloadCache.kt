/*
 * Downloads whole URLs in the background into preload_-prefixed files and keeps their total size
 * under a megabyte limit. preload registers one task per URL and submits the download to a fixed
 * thread pool. It also schedules a timeout that cancels the task if it is still pending or
 * loading. download streams the body to a file named from the URL's hash and extension, records it
 * in cachedFiles, then calls trimCache. trimCache evicts the oldest files first.
 */
package app.player.support

import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 视频预加载+缓存服务 — 后台预下载视频到本地
 */
class PreloadCache(
    private val cacheDir: File,
    private val maxSizeMb: Int,
    threads: Int,
    private val timeoutSeconds: Long
) {

    internal val downloadExecutor = Executors.newFixedThreadPool(threads)
    internal val timeoutExecutor = Executors.newSingleThreadScheduledExecutor()
    private val tasks = ConcurrentHashMap<String, PreloadTask>()
    private val downloadFutures = ConcurrentHashMap<String, Future<*>>()
    private val timeoutFutures = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val cachedFiles = ConcurrentHashMap<String, File>()

    /**
     * Defaults: 100 MB limit, 2 download threads, 30 s timeout.
     */
    constructor(cacheDir: File) : this(cacheDir, 100, 2, 30L)

    fun preload(
        segmentCount: Int,
        url: String
    ) {
        if (!cacheDir.exists()) cacheDir.mkdirs()

        val existing = tasks[url]
        // Any task not FAILED blocks a new preload, so completed and cancelled URLs are not
        // fetched again; only failure allows a retry.
        if (existing != null && existing.state != TaskState.FAILED) return

        val task = PreloadTask(url, segmentCount, TaskState.PENDING, 0, 0L, -1L)
        tasks[url] = task

        val future = downloadExecutor.submit {
            // Skips the work if the timeout cancelled the task before a pool thread picked it up.
            if (task.state == TaskState.CANCELLED) return@submit
            try {
                task.state = TaskState.LOADING
                download(url, task)
                task.loadedSegments = 1
                task.state = TaskState.COMPLETED
            } catch (e: InterruptedException) {
                // Interruption from future.cancel(true) or from the cancel check inside download
                // ends as CANCELLED; only other exceptions mark FAILED.
                if (task.state != TaskState.CANCELLED) task.state = TaskState.CANCELLED
            } catch (e: InterruptedIOException) {
                if (task.state != TaskState.CANCELLED) task.state = TaskState.CANCELLED
            } catch (e: Exception) {
                if (task.state != TaskState.CANCELLED) task.state = TaskState.FAILED
            } finally {
                // Runs on every exit, so a finished download disarms its timeout and clears both
                // future maps for this URL.
                timeoutFutures.remove(url)?.cancel(false)
                downloadFutures.remove(url)
            }
        }
        downloadFutures[url] = future

        val timeoutFuture = timeoutExecutor.schedule({
            if (task.state == TaskState.LOADING || task.state == TaskState.PENDING) {
                task.cancel()
                future.cancel(true)
                downloadFutures.remove(url)
                // Rebuilds the same name download uses; a partial file is removed only when the
                // URL never reached cachedFiles.
                val localFile = File(cacheDir, "preload_${url.hashCode().toString(16)}.${url.substringAfterLast('.').substringBefore('?').take(4)}")
                if (localFile.exists() && cachedFiles[url] == null) localFile.delete()
            }
        }, timeoutSeconds, TimeUnit.SECONDS)
        timeoutFutures[url] = timeoutFuture
    }

    internal fun download(url: String, task: PreloadTask) {
        val ext = url.substringAfterLast('.').substringBefore('?').take(4)
        val localFile = File(cacheDir, "preload_${url.hashCode().toString(16)}.$ext")
        if (!cacheDir.exists()) cacheDir.mkdirs()

        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        try {
            // contentLengthLong is -1 when the server sends no length.
            task.totalBytes = conn.contentLengthLong
            conn.inputStream.use { input ->
                FileOutputStream(localFile).use { output ->
                    val buf = ByteArray(8192)
                    var total = 0L
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        // Checked after each read of up to 8192 bytes, so cancellation stops the
                        // copy at the next chunk.
                        if (task.state == TaskState.CANCELLED || Thread.currentThread().isInterrupted) {
                            throw InterruptedException("Download cancelled")
                        }
                        output.write(buf, 0, n)
                        total += n
                        task.bytesDownloaded = total
                    }
                }
            }
            // Registered only after the whole stream is written, so a cancelled or failed download
            // leaves no entry.
            cachedFiles[url] = localFile
            trimCache()
        } finally {
            conn.disconnect()
        }
    }

    fun trimCache() {
        // E.g. 100 MB gives 104857600 bytes.
        val maxBytes = maxSizeMb * 1024L * 1024L
        val files = cacheDir.listFiles { f -> f.name.startsWith("preload_") }?.toMutableList() ?: return
        files.sortBy { it.lastModified() }
        var totalSize = files.sumOf { it.length() }
        // If one file alone exceeds the limit, eviction continues until it too is deleted.
        while (totalSize > maxBytes && files.isNotEmpty()) {
            val oldest = files.removeAt(0)
            totalSize -= oldest.length()
            // Removes every URL entry that points at the evicted file.
            cachedFiles.entries.removeAll(EntryValueMatcher(oldest))
            oldest.delete()
        }
    }
}
