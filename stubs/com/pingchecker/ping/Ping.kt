/*
 * Replacement for the ping library: runs ping rounds one after another on a thread of its own until
 * stopPing. Each packet is an InetAddress reachability check with its round-trip time measured; a
 * host that doesn't resolve loses every packet.
 */
package com.pingchecker.ping

import com.pingchecker.event.PingListener
import com.pingchecker.ping.model.PingResult
import com.pingchecker.ping.model.UtbPingsStats

import java.net.InetAddress
import kotlin.concurrent.thread
import kotlin.math.sqrt

class Ping {
    @Volatile
    private var run: Any? = null

    fun startPing(configuration: PingConfiguration, listener: PingListener) {
        val current = Any()
        run = current
        thread(isDaemon = true, name = "ping-${configuration.host}") {
            while (run === current) {
                listener.onFinish(round(configuration, listener))
            }
        }
    }

    fun stopPing() {
        run = null
    }

    fun endPingSession() {
        stopPing()
    }

    private fun round(configuration: PingConfiguration, listener: PingListener): UtbPingsStats {
        val address = try {
            InetAddress.getByName(configuration.host)
        } catch (e: Exception) {
            null
        }
        val times = ArrayList<Double>()
        for (sequence in 1..configuration.count) {
            val start = System.nanoTime()
            val reachable = try {
                address?.isReachable(configuration.timeoutMs) ?: false
            } catch (e: Exception) {
                false
            }
            val timeMs = (System.nanoTime() - start) / 1_000_000.0
            if (reachable) times.add(timeMs)
            listener.onResult(PingResult(configuration.host, sequence, reachable, timeMs))
        }
        val avg = if (times.isEmpty()) 0.0 else times.average()
        return UtbPingsStats(
            packetsSent = configuration.count,
            packetsReceived = times.size,
            packetsLoss = 100.0 * (configuration.count - times.size) / configuration.count,
            roundTripTimeMin = times.minOrNull() ?: 0.0,
            roundTripTimeMax = times.maxOrNull() ?: 0.0,
            roundTripTimeAvg = avg,
            standardDeviation = if (times.isEmpty()) 0.0 else sqrt(times.sumOf { (it - avg) * (it - avg) } / times.size),
            pingHost = configuration.host,
            utbPingHostType = configuration.hostType
        )
    }
}
