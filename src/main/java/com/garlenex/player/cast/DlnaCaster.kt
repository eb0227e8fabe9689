/*
 * Finds DLNA renderers on the local network and drives playback on one of them. A scan sends one
 * SSDP multicast search and gathers the replies, unique by USN, into a shared list that goes to
 * the callback when the scan ends. cast() fetches the device description if no control URL is
 * known yet, then sends SetAVTransportURI and then Play as SOAP posts. pause, resume, stop and
 * seekTo send one action each to the control URL stored on currentDevice, so they only act after
 * cast() has set it. All network work runs on the executor, and release() should be called last.
 */
package com.garlenex.player.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * DLNA 投屏控制器。
 *
 * 通过 SSDP 多播发现局域网 DLNA 设备，
 * 通过 UPnP SOAP 控制 MediaRenderer 设备播放。
 */
class DlnaCaster(private val context: Context) {

    /**
     * MX asks each renderer to spread its reply over up to 3 seconds, and the 5-second receive
     * window covers that spread.
     */
    companion object {
        private const val SSDP_ADDRESS = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val DISCOVERY_TIMEOUT_MS = 5_000L
        private const val MSEARCH_MX = 3

        /** SSDP M-SEARCH 请求 */
        private val SSDP_SEARCH_REQUEST = ("M-SEARCH * HTTP/1.1\n" +
            "HOST: $SSDP_ADDRESS:$SSDP_PORT\n" +
            "MAN: \"ssdp:discover\"\n" +
            "MX: $MSEARCH_MX\n" +
            "ST: urn:schemas-upnp-org:service:AVTransport:1\n").replace("\n", "\r\n") + "\r\n"
    }

    /**
     * Each scan, cast and control action is its own task, so no socket or HTTP call runs on the
     * caller's thread.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * The discovery task adds to this list while startDiscovery clears it from the caller's
     * thread, so it needs a thread-safe list.
     */
    private val devices = CopyOnWriteArrayList<DlnaDevice>()

    /**
     * Volatile so that stopDiscovery on another thread ends the receive loop at its next check.
     */
    @Volatile private var discovering = false
    private var multicastLock: WifiManager.MulticastLock? = null

    /** 当前正在播放的设备 */
    private var currentDevice: DlnaDevice? = null

    // ── 发现 ────────────────────────────────────────────────────────

    /**
     * 扫描局域网 DLNA 设备。
     *
     * @param callback 扫描结束后回调已发现的设备列表
     */
    fun startDiscovery(callback: (List<DlnaDevice>) -> Unit) {
        // A scan that is still running shares this list, so a rescan can receive its leftover
        // devices.
        discovering = true
        devices.clear()

        try {
            val wifi = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Held until stopDiscovery or release, and kept by a rescan; if the permission is
            // missing, discovery still runs without the lock.
            multicastLock = multicastLock ?: wifi.createMulticastLock("player_dlna").apply {
                acquire()
            }
        } catch (e: SecurityException) {
            Log.w("DlnaCaster", "Multicast lock failed (missing permission): ${e.message}")
        }

        executor.submit {
            runDiscovery(callback)
        }
    }

    /** 停止扫描 */
    fun stopDiscovery() {
        discovering = false
        multicastLock?.release()
        multicastLock = null
    }

    private fun runDiscovery(callback: (List<DlnaDevice>) -> Unit) {
        try {
            // Binds the SSDP port itself and joins the group, so both unicast answers and other
            // multicast traffic arrive on this socket.
            MulticastSocket(SSDP_PORT).use { socket ->
                val group = InetAddress.getByName(SSDP_ADDRESS)
                socket.joinGroup(group)
                // A receive that waits this long throws, and the catch below ends the loop.
                socket.soTimeout = DISCOVERY_TIMEOUT_MS.toInt()

                // 发送搜索请求
                val data = SSDP_SEARCH_REQUEST.toByteArray()
                socket.send(
                    DatagramPacket(data, data.size, group, SSDP_PORT)
                )

                // 接收响应
                val buf = ByteArray(4096)
                // The deadline stops the loop even if packets keep arriving. A receive started
                // just before the deadline can still block for a full timeout, so a scan can take
                // almost 10 seconds.
                val deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS

                while (discovering && System.currentTimeMillis() < deadline) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        socket.receive(pkt)
                        val response = String(pkt.data, 0, pkt.length)
                        // A renderer that answers more than once, or that other replies mention
                        // again, is kept only once by its USN.
                        parseResponse(response)?.let { device ->
                            if (devices.none { it.id == device.id }) {
                                devices.add(device)
                            }
                        }
                    } catch (_: Exception) {
                        // 超时，结束接收
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // SSDP 错误，静默
        }
        // Runs on the executor thread with a copy of the list, and also after a socket error, in
        // which case the list may be empty.
        callback(devices.toList())
    }

    internal fun parseResponse(response: String): DlnaDevice? {
        // Without DOT_MATCHES_ALL, ".+" stops at the line end and trim drops the trailing \r. A
        // reply missing either header gives null, and every device gets the same fixed name.
        val location = Regex("LOCATION:\\s*(.+)", RegexOption.IGNORE_CASE)
            .find(response)?.groupValues?.get(1)?.trim() ?: return null
        val usn = Regex("USN:\\s*(.+)", RegexOption.IGNORE_CASE)
            .find(response)?.groupValues?.get(1)?.trim() ?: return null

        // 以 USN 作为唯一标识
        return DlnaDevice(name = "DLNA Device", id = usn, location = location)
    }

    // ── 投屏控制 ────────────────────────────────────────────────────

    /**
     * 投屏到指定设备。
     *
     * @param device 目标 DLNA 设备
     * @param url 媒体播放 URL
     * @param title 媒体标题
     */
    fun cast(device: DlnaDevice, url: String, title: String = "") {
        // Set at once so that a stop() during URL resolution can clear it and cancel the cast.
        currentDevice = device
        executor.submit {
            // A stored control URL is used when it is not empty. Otherwise it is fetched, and if
            // that fails the task ends and currentDevice keeps the device as passed.
            val controlUrl = device.controlUrl.ifEmpty { null } ?: fetchControlUrl(device.location) ?: return@submit
            // Until this runs, pause, resume, stop and seek see the device exactly as passed in. A
            // stop() while the URL was resolved has cleared it, and the cast is not started.
            synchronized(this) {
                if (currentDevice == null) return@submit
                currentDevice = device.copy(controlUrl = controlUrl)
            }

            // URL 放入 XML 前需转义
            val escapedUrl = url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

            // SetAVTransportURI
            sendSoapAction(controlUrl, "SetAVTransportURI", """
                <InstanceID>0</InstanceID>
                <CurrentURI>$escapedUrl</CurrentURI>
                <CurrentURIMetaData></CurrentURIMetaData>
            """.trimIndent())

            // Play
            sendSoapAction(controlUrl, "Play", """
                <InstanceID>0</InstanceID>
                <Speed>1</Speed>
            """.trimIndent())
        }
    }

    /** 暂停投屏播放 */
    fun pause() {
        // Reads the control URL without locking, so a call made before cast's task resolves the
        // URL sees the one on the device as passed.
        val url = currentDevice?.controlUrl ?: return
        executor.submit { sendSoapAction(url, "Pause", "<InstanceID>0</InstanceID>") }
    }

    /** 恢复投屏播放 */
    fun resume() {
        val url = currentDevice?.controlUrl ?: return
        executor.submit { sendSoapAction(url, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>") }
    }

    /** 停止投屏 */
    @Synchronized fun stop() {
        // Holds the same monitor as the block in cast(), so clearing currentDevice and cast's null
        // check never interleave.
        val url = currentDevice?.controlUrl ?: return
        executor.submit { sendSoapAction(url, "Stop", "<InstanceID>0</InstanceID>") }
        currentDevice = null
    }

    /**
     * 投屏模式下 seek 到指定位置。
     */
    fun seekTo(positionMs: Long) {
        val url = currentDevice?.controlUrl ?: return
        // Example: 3_725_000 ms gives h=1, m=125_000/60_000=2, s=5_000/1000=5, so "01:02:05".
        // Milliseconds are dropped.
        val h = positionMs / 3_600_000
        val m = (positionMs % 3_600_000) / 60_000
        val s = (positionMs % 60_000) / 1000
        val target = "%02d:%02d:%02d".format(h, m, s)
        executor.submit {
            sendSoapAction(url, "Seek", """
                <InstanceID>0</InstanceID>
                <Unit>REL_TIME</Unit>
                <Target>$target</Target>
            """.trimIndent())
        }
    }

    /** 释放资源 */
    fun release() {
        // Ends the scan and releases the multicast lock before the final Stop is queued.
        stopDiscovery()
        stop()
        // stop() submits its request before shutdown, which lets it finish; submitting after this
        // point is rejected by the pool.
        executor.shutdown()
    }

    // ── SOAP 通信 ───────────────────────────────────────────────────

    internal fun fetchControlUrl(location: String): String? {
        // Any failure, whether a bad URL, a timeout after 5 seconds or a missing service, gives
        // null.
        return try {
            val url = URL(location)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            val xml = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }

            // 提取 AVTransport service 的 controlURL
            val serviceType = "urn:schemas-upnp-org:service:AVTransport:1"
            // The match is lazy, so it takes the first controlURL after the AVTransport
            // serviceType, and DOT_MATCHES_ALL lets it span lines. A path such as
            // "/AVTransport/control" is then resolved against the description URL.
            val serviceBlock = Regex(
                """<serviceType>$serviceType</serviceType>.*?<controlURL>(.+?)</controlURL>""",
                RegexOption.DOT_MATCHES_ALL,
            )
            val controlPath = serviceBlock.find(xml)?.groupValues?.get(1) ?: return null
            // A relative path is resolved against the description URL.
            if (controlPath.startsWith("http")) controlPath else URL(url, controlPath).toString()
        } catch (_: Exception) { null }
    }

    /**
     * The action name and body go in unchanged, so callers must escape any XML text in the body
     * first, as cast() does for the URL.
     */
    internal fun buildSoapBody(action: String, body: String): String = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
<s:Body>
<u:$action xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
$body
</u:$action>
</s:Body>
</s:Envelope>"""

    private fun sendSoapAction(url: String, action: String, body: String) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            connection.setRequestProperty("SOAPAction",
                "\"urn:schemas-upnp-org:service:AVTransport:1#$action\"")
            connection.doOutput = true

            OutputStreamWriter(connection.outputStream).use { it.write(buildSoapBody(action, body)) }
            // Reading the response code makes the request go out and waits for the reply. The code
            // itself is not checked.
            connection.responseCode
            connection.disconnect()
        } catch (_: Exception) {
            // SOAP 发送失败，静默
        }
    }
}
