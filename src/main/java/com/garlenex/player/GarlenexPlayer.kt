/*
 * Wraps an IjkPlayer engine bridge behind a main-thread player API. The constructor rates the
 * device and settles the decode mode, first from the blacklist and then from a cached or fresh
 * H.264 hardware check. It then creates the engine and starts network monitoring. The start paths
 * here reset per-session state, usually rebuild the engine, move to PREPARING, set the data source
 * and call prepareAsync; the bound action objects handle what follows. Those actions share state,
 * URL, option, decode mode and surface view through internal members, and listeners hear state
 * changes only through setState.
 */
package com.garlenex.player

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.player.support.BufferingAction
import app.player.support.CodecMode
import app.player.support.CompletionAction
import app.player.support.ErrorHandler
import app.player.support.FallbackSurfaceAction
import app.player.support.HwDecoderVerifier
import app.player.support.InfoHandler
import app.player.support.IjkBridge
import app.player.support.NetworkLossHandler
import app.player.support.NetworkRestoreHandler
import app.player.support.PauseAction
import app.player.support.PauseWithTrackingAction
import app.player.support.PlayInternalAction
import app.player.support.PlayWithOptionAction
import app.player.support.PlayWithSourceAction
import app.player.support.PlaybackCounters
import app.player.support.PreloadCache
import app.player.support.ProgressTicker
import app.player.support.ReleaseAction
import app.player.support.ResumeAction
import app.player.support.SeekAction
import app.player.support.SourceHolder
import app.player.support.StartPlaybackAction
import app.player.support.StopAction
import app.player.support.SurfaceRefreshAction
import app.player.support.SurfaceUpdateAction
import app.player.support.TogglePlaybackAction
import app.player.support.VideoSizeChangedAction
import com.garlenex.player.codec.DeviceCapabilityDetector
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.internal.BackgroundPlayService
import com.garlenex.player.internal.LowEndDeviceProtector
import com.garlenex.player.internal.NetworkMonitor
import com.garlenex.player.internal.NetworkPolicy
import com.garlenex.player.internal.NetworkType
import com.garlenex.player.monitor.DeviceInfo
import com.garlenex.player.monitor.DeviceInfoCollector
import com.garlenex.player.monitor.PlaybackMetrics
import com.garlenex.player.monitor.PlaybackTracer
import com.garlenex.player.monitor.TraceEntry
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * 播放器 SDK — 核心引擎实现, 基于IjkPlayer
 */
class GarlenexPlayer(private val context: Context) {

    // ═══ 播放器核心 ═══
    internal var engine = IjkBridge()
    /**
     * Main-looper handler that carries the progress ticker and public calls made from other
     * threads.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write list: each callback loop iterates a snapshot, so a listener may be added or
     * removed, even from inside a callback, without disturbing that loop.
     */
    internal val listeners = CopyOnWriteArrayList<GarlenexPlayerListener>()

    // ═══ 状态 ═══
    var state: PlayState = PlayState.IDLE
        /**
         * Only setState writes it, which skips same-state writes and then notifies listeners.
         */
        private set

    /**
     * The ticker currently posted on mainHandler, or null; it is kept so it can be removed before
     * a new one is posted or the engine is rebuilt.
     */
    private var progressTask: ProgressTicker? = null
    internal val sourceHolder = SourceHolder()
    /**
     * The preload cache lives in a garlenex_preload folder under the app's cache directory.
     */
    internal val preloader = PreloadCache(File(context.cacheDir, "garlenex_preload"))
    internal var startPositionMs = 0L

    // ═══ 监控 ═══
    internal val metrics = PlaybackCounters()
    internal val tracer = PlaybackTracer()
    internal val networkMonitor = NetworkMonitor(context)

    // ═══ surfaceView引用 — 引擎重建后需要重新绑定 ═══
    private var surfaceView: GarlenexSurfaceView? = null

    // ═══ 设备约束 — 低端设备保护 ═══
    val deviceConstraints: LowEndDeviceProtector.Constraints

    // ═══ 解码器模式 ═══
    internal var decodeMode: CodecMode = CodecMode.AUTO

    // 编码器切换通知标志
    internal var decodeFallbackDone: Boolean = false

    // ═══ 当前播放参数 ═══
    internal var currentUrl: String = ""
    /**
     * Kept after a playback starts so that rebuildEngine and the software fallback recreate the
     * engine with the same headers.
     */
    internal var playOption: PlayOption = PlayOption.DEFAULT

    // ═══ 播放开始时间戳 ═══
    internal var startTimeMs: Long = 0L
    internal var bufferingStartMs: Long = 0L

    /** 网络策略 — 控制弱网/断网时的视频状态切换 (外部可配置) */
    var networkPolicy: NetworkPolicy = NetworkPolicy.BUFFER_ONLY
    /** Set when a network loss paused playback; every pause clears it first. */
    internal var pausedByNetwork = false

    /**
     * Order matters: the decode mode is settled (blacklist first, then hardware check) before
     * engine.createPlayer reads it.
     */
    init {
        // 加载IjkPlayer原生库(仅一次)
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")

        // ── 低端设备保护: 评估设备约束 ──
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        // Converts bytes to whole megabytes, truncated: 3,221,225,472 bytes gives 3072.
        val totalMemoryMb = memInfo.totalMem / (1024 * 1024)
        val cpuCores = Runtime.getRuntime().availableProcessors()
        // Evaluated once; deviceConstraints is a val with no other writer, so the result holds for
        // the player's lifetime.
        deviceConstraints = LowEndDeviceProtector.evaluate(totalMemoryMb, cpuCores)

        // ── 机型黑名单检测 — 黑名单机型强制软件解码 ──
        val sdkConfig = ConfigManager.getConfig()
        val deviceModel = Build.MODEL + "|" + Build.DEVICE
        // Case-insensitive substring test against "MODEL|DEVICE", so an entry can match either
        // part; for example, entry "xy12" matches model "XY12-PRO".
        val isBlacklisted = sdkConfig.deviceBlacklist.any { deviceModel.contains(it, ignoreCase = true) }
        if (isBlacklisted) {
            decodeMode = CodecMode.SOFTWARE
            tracer.log("device_blacklisted", "model=$deviceModel, forced software decode")
        }

        // ── 验证硬件解码, 结果缓存 ──
        if (decodeMode != CodecMode.SOFTWARE) {
            // A cached verdict is used when present; only when it is null does the live H.264
            // check run, and its result is stored so later constructions skip the check.
            val hwDecoderWorks = HwDecoderVerifier.readCachedVerdict(context)
                ?: HwDecoderVerifier.isAvcHardwareDecodable().also {
                    HwDecoderVerifier.cacheVerdict(context, it)
                }
            if (!hwDecoderWorks) {
                decodeMode = CodecMode.SOFTWARE
                tracer.log("hw_decode_failed", "H.264 test-frame verification failed, forced software")
            } else {
                tracer.log("hw_decode_verified", "H.264 hardware decode OK")
            }
        }

        // 初始化播放引擎
        engine.createPlayer(decodeMode)

        // 设置回调
        bindEngineCallbacks()

        // 网络监控 — 网络丢失/恢复回调
        networkMonitor.start(NetworkLossHandler(this), NetworkRestoreHandler(this))
    }

    // ═══════════════════════════════════════════════════
    //  IjkMediaPlayer引擎生命周期管理
    //  每次prepare前重建引擎
    // ═══════════════════════════════════════════════════
    private fun rebuildEngine() {
        // 1. 停止进度更新
        progressTask?.let { mainHandler.removeCallbacks(it) }
        progressTask = null

        // 2. 释放旧引擎
        engine.release()

        // 3. 创建全新引擎
        engine = IjkBridge()
        // Passes the headers of the last playOption; the constructor's first createPlayer call
        // passes none.
        engine.createPlayer(decodeMode, playOption.headers)

        // 4. 绑定监听器到新引擎
        bindEngineCallbacks()

        // 5. 重绑surface — new engine无surface
        surfaceView?.onSurfaceAvailable = SurfaceRefreshAction(this)
    }

    /** 将回调绑定到当前engine — 复用于rebuildEngine */
    private fun bindEngineCallbacks() {
        // These are registered again after each engine swap because a fresh IjkBridge starts with
        // no listeners of its own.
        engine.setOnPreparedListener(StartPlaybackAction(this))
        engine.setOnCompletionListener(CompletionAction(this))
        engine.setOnErrorListener(ErrorHandler(this))
        engine.setOnInfoListener(InfoHandler(this))
        engine.setOnBufferingUpdateListener(BufferingAction(this))
        engine.setOnVideoSizeChangedListener(VideoSizeChangedAction(this))
    }

    /** 错误码转描述文本 */
    internal fun describeError(code: Int, detail: Int): String = when (code) {
        -10000 -> "フォーマット未対応"
        -38 -> "不正な状態"
        // The MediaPlayer constants share this table with the literal codes, and any other code
        // gets the generic text; the raw values are appended to every result, so code 900, detail
        // 5 ends with " (code=900, detail=5)".
        MediaPlayer.MEDIA_ERROR_UNKNOWN -> "不明なエラー"
        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "サーバーエラー"
        MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "無効なデータ"
        700 -> "接続タイムアウト"
        701 -> "ストリーム読込エラー"
        800 -> "準備エラー"
        900 -> "デコードエラー"
        else -> "エラー"
    } + " (code=$code, detail=$detail)"

    // ═══════════════════════════════════════════════════
    //  状态管理
    // ═══════════════════════════════════════════════════

    internal fun setState(newState: PlayState) {
        // Equal states are dropped, so listeners never get two identical onStateChanged calls in a
        // row; notification runs on the caller's thread.
        if (state == newState) return
        state = newState
        listeners.forEach { it.onStateChanged(newState) }
    }

    // ═══════════════════════════════════════════════════
    //  进度更新
    // ═══════════════════════════════════════════════════

    internal fun stopProgressUpdates() {
        progressTask?.let { mainHandler.removeCallbacks(it) }
        progressTask = null
    }

    internal fun startProgressUpdates() {
        // Any pending ticker is removed first, so repeated starts do not leave the previous
        // tracked ticker queued alongside the new one.
        progressTask?.let { mainHandler.removeCallbacks(it) }
        val task = ProgressTicker(this)
        progressTask = task
        // The first tick runs on a later main-loop pass, not inside this call.
        mainHandler.post(task)
    }

    // ═══════════════════════════════════════════════════
    //  播放内核 — 统一核心方法消除重复
    // ═══════════════════════════════════════════════════

    /**
     * 统一播放启动
     * 核心路径: rebuildEngine → setDataSource → prepareAsync
     */
    private fun beginPlayback(
        url: String,
        option: PlayOption,
        tracerTag: String,
        tracerInfo: String
    ) {
        // Shared by playOwnSource, playHls, playDash, playDirect and playWithFallback; unlike
        // playInternal, this path always rebuilds the engine and clears any held source.
        currentUrl = url
        playOption = option
        decodeFallbackDone = false
        // A source held from an earlier play(source) has no URLs for this one.
        sourceHolder.source = null
        startTimeMs = SystemClock.elapsedRealtime()
        // Counters and the trace session restart for each playback, so snapshots and traces cover
        // only the current URL.
        metrics.reset()
        tracer.startSession(url)
        tracer.log(tracerTag, tracerInfo)
        // Because the rebuild comes before setState, listeners see PREPARING only after the old
        // engine and ticker are gone.
        rebuildEngine()

        setState(PlayState.PREPARING)
        engine.setDataSource(url)
        engine.prepareAsync()
    }

    /** 以给定参数播放URL (play(url) 传默认参数) — 空URL仅回调错误 */
    internal fun playInternal(url: String, option: PlayOption) {
        // Blank covers both empty and whitespace-only URLs; listeners get code -1, while state,
        // URL and engine stay unchanged.
        if (url.isBlank()) {
            listeners.forEach { it.onError(-1, "URL is empty") }
            return
        }
        currentUrl = url
        playOption = option
        decodeFallbackDone = false
        // play(url) keeps no source from an earlier play(source); play(source) has set its own.
        if (sourceHolder.source?.currentUrl != url) sourceHolder.source = null
        startTimeMs = SystemClock.elapsedRealtime()
        metrics.reset()
        tracer.startSession(url)
        // From IDLE the engine configured in init is used as is when the option has no headers;
        // otherwise a fresh engine takes playOption.headers.
        if (state != PlayState.IDLE || option.headers.isNotEmpty()) {
            rebuildEngine()
        }
        setState(PlayState.PREPARING)
        engine.setDataSource(url)
        engine.prepareAsync()
    }

    internal fun playDirect(url: String, option: PlayOption) {
        // Direct playback differs from HLS and DASH only in its trace tag and empty detail.
        beginPlayback(url, option, "play_direct", "")
    }

    /** 降级为软件解码并重新prepare当前URL */
    internal fun fallbackToSoftwareDecode() {
        // Reuses the same IjkBridge object, releasing its player and creating another, instead of
        // replacing the bridge as rebuildEngine does. Metrics, trace session and playOption are
        // kept. decodeMode stays SOFTWARE for later rebuilds until playOwnSource resets it to
        // AUTO.
        stopProgressUpdates()
        decodeMode = CodecMode.SOFTWARE
        engine.release()
        engine.createPlayer(decodeMode, playOption.headers)
        bindEngineCallbacks()
        // The new player starts without a surface, so attachment waits for the next
        // surfaceCreated, which runs FallbackSurfaceAction.
        surfaceView?.onSurfaceAvailable = FallbackSurfaceAction(this)
        setState(PlayState.PREPARING)
        engine.setDataSource(currentUrl)
        engine.prepareAsync()
    }

    /** 以当前参数重新播放 */
    internal fun replayWithCurrentSettings(url: String) {
        // Keeps playOption, decodeMode, metrics, start time and trace session of the ongoing
        // playback; only the URL and the fallback flag change.
        currentUrl = url
        decodeFallbackDone = false
        rebuildEngine()
        setState(PlayState.PREPARING)
        engine.setDataSource(url)
        engine.prepareAsync()
    }

    // ═══════════════════════════════════════════════════
    //  自有格式播放启动
    // ═══════════════════════════════════════════════════

    /** 播放自有格式视频 */
    fun playOwnSource(source: String, option: PlayOption) {
        // The capabilities only feed the trace line below; they do not set decodeMode.
        val caps = DeviceCapabilityDetector.detect(context)

        // 自动选择解码器
        // Overrides any SOFTWARE mode forced by the blacklist, the hardware check or a fallback,
        // for this and later playbacks.
        decodeMode = CodecMode.AUTO
        val playUrl = source.replace("zqmf://", "garlenex://")

        beginPlayback(playUrl, option, "play_own_source", "codec=${caps.preferredCodec()}")
    }

    // ═══════════════════════════════════════════════════
    //  HLS播放启动
    // ═══════════════════════════════════════════════════

    fun playHls(url: String, option: PlayOption) {
        // Only header names are logged, not their values.
        beginPlayback(url, option, "play_hls", "headers=${option.headers.keys}")
    }

    fun playDash(url: String, option: PlayOption) {
        beginPlayback(url, option, "play_dash", "headers=${option.headers.keys}")
    }

    // ═══════════════════════════════════════════════════
    //  探测 + 自动降级
    // ═══════════════════════════════════════════════════

    /**
     * 探测并尝试播放 — 直接playHls首选路径,
     * 失败后playDirect降级.
     */
    fun playWithFallback(url: String, option: PlayOption) {
        tracer.log("probe_and_play", "trying HLS first")
        try {
            // Only exceptions thrown out of playHls itself reach the catch, which repeats the
            // whole start (reset, rebuild, PREPARING) under the direct tag; errors later delivered
            // to the engine's error listener go to ErrorHandler instead.
            playHls(url, option)
        } catch (e: Exception) {
            tracer.log("probe_fallback", "HLS failed, trying direct: ${e.message}")
            beginPlayback(url, option, "play_direct", "")
        }
    }

    // ═══════════════════════════════════════════════════
    //  时长 / 进度
    // ═══════════════════════════════════════════════════

    val duration: Long get() = try { engine.player?.duration ?: 0L } catch (e: Exception) { 0L }
    /**
     * Both getters report 0 when no player exists or the call throws, so a duration of 0 can also
     * mean that nothing is prepared.
     */
    val currentPosition: Long get() = try { engine.player?.currentPosition ?: 0L } catch (e: Exception) { 0L }

    // ═══════════════════════════════════════════════════
    //  回调管理
    // ═══════════════════════════════════════════════════

    fun addListener(listener: GarlenexPlayerListener) { listeners.add(listener) }
    fun removeListener(listener: GarlenexPlayerListener) { listeners.remove(listener) }

    fun bindView(surfaceView: GarlenexSurfaceView) {
        this.surfaceView = surfaceView  // 记录引用供引擎重建后使用
        // The action takes effect on the next surfaceCreated, and a later rebuild or fallback
        // replaces it.
        surfaceView.onSurfaceAvailable = SurfaceUpdateAction(this)
    }

    // ═══════════════════════════════════════════════════
    //  播放控制 — 主线程约束所有公共方法
    // ═══════════════════════════════════════════════════

    fun play(url: String) { runOnMainThread(PlayInternalAction(this, url)) }
    /**
     * Each overload hands its arguments to an action object that runs on the main thread, directly
     * when the caller is already there.
     */
    fun play(source: PlaySource, option: PlayOption = PlayOption.DEFAULT) {
        runOnMainThread(PlayWithSourceAction(this, source, option))
    }
    fun play(url: String, option: PlayOption) {
        runOnMainThread(PlayWithOptionAction(this, url, option))
    }

    // ═══════════════════════════════════════════════════
    //  预加载
    // ═══════════════════════════════════════════════════

    fun preload(url: String, segmentCount: Int = 3) {
        val netType = networkMonitor.networkType()
        val adjustedCount = when (netType) {
            // Wi-Fi raises the count to at least 5 (3 becomes 5, 8 stays 8); cellular forces 1
            // whatever was asked; other network types use the request as given.
            NetworkType.WIFI -> segmentCount.coerceAtLeast(5)
            NetworkType.CELLULAR -> 1
            else -> segmentCount
        }
        preloader.preload(adjustedCount, url)

        tracer.log("preload", "url=$url, segments=$adjustedCount, network=${networkMonitor.networkType()}")
    }

    // ═══════════════════════════════════════════════════
    //  自适应码率 — 仅通知回调
    // ═══════════════════════════════════════════════════

    fun switchQuality(quality: String) {
        // Only logs and notifies listeners; the engine and the stream are not touched.
        tracer.log("quality_switch", "quality=$quality")
        listeners.forEach { it.onQualityChanged(quality) }
    }

    // ═══════════════════════════════════════════════════
    //  后台播放
    // ═══════════════════════════════════════════════════

    fun enableBackgroundPlay(enable: Boolean) {
        if (enable) {
            // The service's static callbacks are set before it starts, so its controls act on this
            // player; disabling stops the service but leaves these assignments in place.
            BackgroundPlayService.onPlayPause = TogglePlaybackAction(this)
            BackgroundPlayService.onStop = ReleaseAction(this)
            BackgroundPlayService.onNoisy = PauseAction(this)

            val intent = Intent(context, BackgroundPlayService::class.java)
            // From API 26, a service started this way from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent)
            else context.startService(intent)
            tracer.log("background_play", "enabled")
        } else {
            context.stopService(Intent(context, BackgroundPlayService::class.java))
            tracer.log("background_play", "disabled")
        }
    }

    // ═══════════════════════════════════════════════════
    //  播放控制
    // ═══════════════════════════════════════════════════

    fun pause() { runOnMainThread(PauseWithTrackingAction(this)) }

    fun resume() {
        runOnMainThread(ResumeAction(this))
    }

    /** 在mainLooper调用以保证线程安全 */
    fun seekTo(positionMs: Long) {
        runOnMainThread(SeekAction(this, positionMs))
    }

    fun setSpeed(speed: Float) {
        // Clamped to [0.5, 3.0], so 4.0 becomes 3.0 and 0.2 becomes 0.5; it is applied to the
        // engine at once on the caller's thread, not through runOnMainThread.
        val s = Math.max(0.5f, Math.min(speed, 3.0f))
        engine.setSpeed(s)
        tracer.log("speed", "speed=$s")
    }

    fun release() {
        runOnMainThread(StopAction(this))
    }

    // ═══════════════════════════════════════════════════
    //  监控数据
    // ═══════════════════════════════════════════════════

    fun getMetricsSnapshot(): PlaybackMetrics.Snapshot {
        // Download speed is the total divided by the sample count, and DRM latency is the total
        // divided by the key failure count; each gives 0 when its count is 0, so no division by
        // zero occurs.
        return PlaybackMetrics.Snapshot(
            metrics.firstFrameTimeMs.get(),
            metrics.stutterCount.get(),
            metrics.totalStutterMs.get(),
            metrics.totalSegments.get(),
            metrics.successSegments.get(),
            if (metrics.downloadSampleCount.get() > 0) metrics.totalDownloadSpeedBps.get() / metrics.downloadSampleCount.get() else 0L,
            metrics.sourceSwitchCount.get(),
            metrics.p2pHitCount.get(),
            metrics.p2pSavedBytes.get(),
            if (metrics.drmKeyFailCount.get() > 0) metrics.totalDrmKeyLatencyMs.get() / metrics.drmKeyFailCount.get() else 0L,
            metrics.drmKeyFailCount.get(),
            metrics.decodeMode,
            metrics.decodeFallbackCount.get(),
            metrics.noiseBandwidthBytes.get()
        )
    }

    /** 获取本次播放会话的完整时间轴 */
    fun getPlaybackTrace(): List<TraceEntry> = tracer.getSessionLog()

    /** 获取当前设备信息 */
    fun getDeviceInfo(): DeviceInfo = DeviceInfoCollector.collect(context, networkMonitor.networkType().name)

    /** 在主线程执行 — 如果已在主线程直接执行,否则post */
    private fun runOnMainThread(action: () -> Unit) {
        // On the main thread the action runs before this call returns; on other threads it is
        // queued, so the caller returns first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }
}
