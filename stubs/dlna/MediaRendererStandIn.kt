// Stand-in for a DLNA MediaRenderer (a TV or speaker on the LAN), a device these machines lack.
// It serves a UPnP device description over HTTP on 127.0.0.1, records each SOAP action posted to
// its AVTransport control URL, and, given a multicast group to join, answers SSDP M-SEARCH
// requests with LOCATION and USN headers. It plays nothing.
package dlna

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.util.concurrent.CopyOnWriteArrayList

class MediaRendererStandIn(private val withAvTransport: Boolean = true) : AutoCloseable {

    /** One SOAP action as it arrived: its name and its arguments' raw XML text. */
    data class SoapAction(val action: String, val arguments: Map<String, String>)

    val actions = CopyOnWriteArrayList<SoapAction>()
    val usn = "uuid:renderer-stand-in::urn:schemas-upnp-org:service:AVTransport:1"

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var ssdpSocket: MulticastSocket? = null

    val location: String get() = "http://127.0.0.1:${server.address.port}/description.xml"

    init {
        server.createContext("/description.xml") { exchange ->
            val body = description().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext(CONTROL_PATH) { exchange ->
            val action = exchange.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringAfter('#')
            val xml = exchange.requestBody.bufferedReader().readText()
            val inner = xml.substringAfter("<u:$action").substringAfter('>').substringBefore("</u:$action>")
            val arguments = Regex("""<(\w+)>([^<]*)</\1>""").findAll(inner).associate { it.groupValues[1] to it.groupValues[2] }
            actions.add(SoapAction(action, arguments))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    private fun description(): String {
        val service = if (withAvTransport) """
            <service>
              <serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
              <controlURL>$CONTROL_PATH</controlURL>
            </service>""" else ""
        return """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <device>
    <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
    <friendlyName>Renderer stand-in</friendlyName>
    <serviceList>$service
    </serviceList>
  </device>
</root>"""
    }

    /** Joins the group and answers every M-SEARCH sent to it, on a thread of its own. */
    fun answerSearches(group: String, port: Int) {
        val socket = MulticastSocket(port).also { ssdpSocket = it }
        socket.joinGroup(InetAddress.getByName(group))
        Thread {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: Exception) { break }
                if (!String(packet.data, 0, packet.length).startsWith("M-SEARCH")) continue
                val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: $location\r\n" +
                    "ST: urn:schemas-upnp-org:service:AVTransport:1\r\nUSN: $usn\r\n\r\n"
                socket.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() {
        ssdpSocket?.close()
        server.stop(0)
    }

    private companion object {
        const val CONTROL_PATH = "/AVTransport/control"
    }
}
