/*
 * Stand-in for the provider's VPN server: accepts TCP connections at host and port and holds them
 * until close.
 */
package stubs.vpn

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class VpnServer(host: String, port: Int) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName(host))
    private val clients = CopyOnWriteArrayList<Socket>()

    init {
        thread(isDaemon = true, name = "vpn-server-$port") {
            while (!server.isClosed) {
                try {
                    clients.add(server.accept())
                } catch (e: Exception) {
                    // closed
                }
            }
        }
    }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }
}
