/*
 * Builds a DeviceInfo from Build constants, ActivityManager memory info and the runtime processor
 * count, while the caller supplies the network type.
 */
package com.garlenex.player.monitor

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object DeviceInfoCollector {
    fun collect(context: Context, networkType: String = "unknown"): DeviceInfo {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)

        // Integer division truncates, so 3,900,000,000 bytes of totalMem becomes 3719 MB.
        return DeviceInfo(
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            osVersion = Build.VERSION.SDK_INT,
            totalMemoryMb = memInfo.totalMem / (1024 * 1024),
            cpuCores = Runtime.getRuntime().availableProcessors(),
            networkType = networkType,
        )
    }
}
