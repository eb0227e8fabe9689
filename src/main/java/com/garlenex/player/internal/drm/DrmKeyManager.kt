package com.garlenex.player.internal.drm

/**
 * 密钥管理器
 */
class DrmKeyManager
