/*
 * Wraps one IjkMediaPlayer at a time: createPlayer builds and configures a fresh instance, and the
 * other methods forward to whatever instance is current. Playback and surface calls do nothing
 * when there is no instance, and they catch exceptions and log them instead of throwing. Listener
 * setters attach to the current instance, so they belong after createPlayer. release drops the
 * instance, and the released flag turns a repeated release into a no-op until createPlayer runs
 * again.
 */
package app.player.support

import android.util.Log
import android.view.Surface
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * ijkplayer 桥接。
 *
 * What：
 * - 包装 `IjkMediaPlayer`：创建时注入 option，调用时捕获异常并记录日志。
 * - 通过 `setOption(category, name, value)` 设置 ijk 原生参数（如 `mediacodec=1` 打开硬解、
 *   `start-on-prepared=1` prepared 后自动开播 等）。
 */
internal class IjkBridge {

    /** ijkplayer 播放器实例 */
    internal var player: IjkMediaPlayer? = null

    /** 防止二次 release */
    @Volatile private var released = false

    /**
     * 创建 IjkMediaPlayer 实例
     * What: 初始化 ijkplayer，设置解码模式和请求选项
     * Why: codecMode 决定硬/软解，headers 随流请求一起发送
     * @param codecMode 解码模式（AUTO/SOFTWARE/HARDWARE）
     * @param headers 自定义 HTTP 请求头（如 Referer、User-Agent）
     * @param extraOptions ijk 原生 player 参数（key→value）
     */
    fun createPlayer(
        codecMode: CodecMode = CodecMode.AUTO,
        headers: Map<String, String> = emptyMap(),
        extraOptions: Map<String, Long> = emptyMap()
    ) {
        // 释放已有实例，避免重复创建导致资源泄漏
        player?.release()
        // Re-arms release() for the new instance; without this reset, a release after an earlier
        // release would return early and leave the new player unreleased.
        released = false

        // All options are set here on the fresh instance, before setDataSource or prepareAsync can
        // reach it.
        player = IjkMediaPlayer().apply {
            // --- codec / 软硬解 ---
            // key="mediacodec" value=1 → 硬解；value=0 → 软解 FFmpeg。
            // AUTO 模式同样打开硬解
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec",
                      if (codecMode == CodecMode.SOFTWARE) 0L else 1L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1L)
            // 关闭精确 seek（不解码到精确位置），进度条拖动更快
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 0L)

            // --- FORMAT 选项（影响 demux 入口）---
            // 清除播放器 DNS 缓存
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", 1L)
            // 自定义请求头注入
            if (headers.isNotEmpty()) {
                // Headers become one CRLF-separated block, e.g. Referer=a and User-Agent=b give
                // "Referer: a\r\nUser-Agent: b"; an empty map sets no headers option at all.
                val headerText = headers.entries.joinToString("\r\n") {
                    "${it.key}: ${it.value}"
                }
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "headers", headerText)
            }
            // 缩短探测时长与探测大小，加快起播
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 100000L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L)

            // --- PLAYER 选项 ---
            // prepared 后自动 start
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L)
            // 低延迟配置
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 10485760L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 60L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 1L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 5L)

            // --- FORMAT options 含重连 ---
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10_000_000L)

            // 调用方追加的 player 选项
            for ((k, v) in extraOptions) {
                // Applied last and all under the PLAYER category, so a caller key equal to a
                // built-in one, such as mediacodec, is set again with the caller's value after the
                // built-in one.
                setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, k, v)
            }
        }
    }

    /** 设置视频渲染 Surface */
    fun setSurface(surface: Surface) {
        // Exceptions from the native player are logged as warnings and swallowed; with no instance
        // the call does nothing.
        try {
            player?.setSurface(surface)
        } catch (e: Exception) {
            Log.w("IjkBridge", "setSurface failed: ${e.message}")
        }
    }

    /** 设置数据源（URL） */
    fun setDataSource(url: String) {
        // Before createPlayer or after release the player is null, and this case is logged instead
        // of being skipped silently.
        if (player == null) {
            Log.w("IjkBridge", "setDataSource called but ijkPlayer is null")
            return
        }
        try {
            // A failure is logged with the url and not rethrown, so the caller gets no exception
            // from a bad source.
            player?.setDataSource(url)
        } catch (e: Exception) {
            Log.e("IjkBridge", "setDataSource failed: url=$url, error=${e.message}")
        }
    }

    /** 异步准备（触发 prepared 回调） */
    fun prepareAsync() {
        if (player == null) {
            Log.w("IjkBridge", "prepareAsync called but ijkPlayer is null")
            return
        }
        try {
            player?.prepareAsync()
        } catch (e: Exception) {
            Log.e("IjkBridge", "prepareAsync failed: ${e.message}")
        }
    }

    /** 开始/继续播放 */
    fun start() {
        // start, pause, seekTo and setSpeed all skip silently without an instance and only log
        // failures.
        try { player?.start() } catch (e: Exception) { Log.w("IjkBridge", "start failed: ${e.message}") }
    }

    /** 暂停播放 */
    fun pause() {
        try { player?.pause() } catch (e: Exception) { Log.w("IjkBridge", "pause failed: ${e.message}") }
    }

    /** seekTo 毫秒 */
    fun seekTo(positionMs: Long) {
        try { player?.seekTo(positionMs) } catch (e: Exception) {
            Log.w("IjkBridge", "seekTo failed: position=$positionMs, error=${e.message}")
        }
    }

    /** setSpeed 调整播放速度（ijk 内置变速） */
    fun setSpeed(speed: Float) {
        try { player?.setSpeed(speed) } catch (e: Exception) {
            Log.w("IjkBridge", "setSpeed failed: speed=$speed, error=${e.message}")
        }
    }

    /** 释放播放器资源 */
    fun release() {
        // Set by an earlier release and cleared again by createPlayer.
        if (released) return
        try { player?.release() } catch (e: Exception) { Log.w("IjkBridge", "release failed: ${e.message}") }
        // Nulled even if release threw, so later calls become no-ops instead of reaching the
        // released instance.
        player = null
        released = true
    }

    // ========== 事件监听器兼容层 ==========
    // ijk 的 IMediaPlayer.OnXxxListener 第一个参数是 player，这里丢弃它，只把其余参数转给调用方。

    fun setOnPreparedListener(listener: () -> Unit) {
        // Attaches to the current instance only: with no instance the listener is dropped, and a
        // later createPlayer replaces the instance, so listeners must be set again.
        player?.setOnPreparedListener { p -> listener.invoke() }
    }

    fun setOnCompletionListener(listener: () -> Unit) {
        player?.setOnCompletionListener { p -> listener.invoke() }
    }

    fun setOnErrorListener(listener: (what: Int, extra: Int) -> Boolean) {
        // The listener's Boolean is returned to ijk unchanged as the error callback's result.
        player?.setOnErrorListener { p, what, extra -> listener.invoke(what, extra) }
    }

    fun setOnInfoListener(listener: (what: Int, extra: Int) -> Unit) {
        // ijk 的 onInfo 返回 boolean；上游只关心副作用，固定返回 true。
        player?.setOnInfoListener { p, what, extra ->
            listener.invoke(what, extra)
            true
        }
    }

    fun setOnBufferingUpdateListener(listener: (percent: Int) -> Unit) {
        player?.setOnBufferingUpdateListener { p, percent -> listener.invoke(percent) }
    }

    fun setOnVideoSizeChangedListener(listener: (width: Int, height: Int) -> Unit) {
        // ijk onVideoSizeChanged 回调 5 参（player, width, height, sarNum, sarDen），调用方只关心宽高。
        player?.setOnVideoSizeChangedListener { p, w, h, sarNum, sarDen ->
            listener.invoke(w, h)
        }
    }
}
