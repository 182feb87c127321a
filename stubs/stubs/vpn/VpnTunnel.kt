/*
 * Stand-in for the device's VPN engine: a dial is a TCP connection to the data center's host at the
 * protocol's port, held until the tunnel is closed. The connected IP is the address it reached.
 */
package stubs.vpn

import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket

class VpnTunnel private constructor(private val socket: Socket) : Closeable {
    val serverIp: String = socket.inetAddress.hostAddress

    override fun close() {
        socket.close()
    }

    companion object {
        private const val DIAL_TIMEOUT_MS = 5000

        /** Throws an IOException when nothing answers at host and port. */
        fun open(host: String, port: Int): VpnTunnel {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), DIAL_TIMEOUT_MS)
            } catch (e: Exception) {
                socket.close()
                throw e
            }
            return VpnTunnel(socket)
        }
    }
}
