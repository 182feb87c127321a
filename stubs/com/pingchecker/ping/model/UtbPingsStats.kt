/*
 * Replacement for the ping library: one run's statistics. packetsLoss is a percentage.
 */
package com.pingchecker.ping.model

import com.pingchecker.event.UtbPingHostType

data class UtbPingsStats(
    val packetsSent: Int = 0,
    val packetsReceived: Int = 0,
    val packetsLoss: Double = 0.0,
    val roundTripTimeMin: Double = 0.0,
    val roundTripTimeMax: Double = 0.0,
    val roundTripTimeAvg: Double = 0.0,
    val standardDeviation: Double = 0.0,
    val pingHost: String = "",
    val utbPingHostType: UtbPingHostType = UtbPingHostType.NONE
)
