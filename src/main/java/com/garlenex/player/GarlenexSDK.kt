/*
 * Process-wide facade that stores configuration through ConfigManager and, when a config URL is
 * given, owns one RemoteConfigFetcher polling that URL with the signing key. init may be called
 * again: the previous fetcher is stopped and shut down before the new config is applied. shutdown
 * does the same teardown and clears the initialized flag.
 */
package com.garlenex.player

import app.player.support.P2pStats
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.config.RemoteConfigFetcher
import com.garlenex.player.config.SdkConfig

/**
 * 播放器 SDK — 入口类
 *
 * ConfigManager统一管理配置, GarlenexSDK作为公共门面.
 */
object GarlenexSDK {

    @Volatile private var initialized = false
    const val VERSION = "0.1.0"

    // 远程配置轮询
    private var configFetcher: RemoteConfigFetcher? = null

    /** 初始化SDK — 注入配置, 启动远程配置轮询 */
    fun init(config: SdkConfig = SdkConfig.DEFAULT) {
        // 防止重复初始化 — 关闭旧fetcher避免线程泄漏
        if (initialized) {
            configFetcher?.stopPeriodicFetch()
            configFetcher?.shutdown()
            configFetcher = null
        }
        // The config reaches ConfigManager before any fetcher starts; players read it when
        // constructed, for example for the device blacklist.
        ConfigManager.applyConfig(config)
        initialized = true
        // 配置了远程地址时启动远程配置定时轮询
        if (config.configUrl.isNotEmpty()) {
            configFetcher = RemoteConfigFetcher(config.configUrl, config.signingKey)
            configFetcher?.startPeriodicFetch()
        }
    }

    /** 获取SDK版本号 */
    fun version(): String = VERSION

    /** 获取当前配置 */
    fun getConfig(): SdkConfig = ConfigManager.getConfig()

    /** 检查指定特性开关是否启用 */
    fun isFeatureEnabled(feature: String): Boolean = ConfigManager.isFeatureEnabled(getConfig(), feature)

    /** P2P缓存状态 — 返回固定0值 */
    fun getP2PStats(): P2pStats = P2pStats(0L)

    /** 关闭SDK — 停止远程配置后台线程 */
    fun shutdown() {
        configFetcher?.stopPeriodicFetch()
        configFetcher?.shutdown()
        configFetcher = null
        initialized = false
    }
}
