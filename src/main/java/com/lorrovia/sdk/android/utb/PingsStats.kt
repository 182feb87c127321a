/*
 * Holds one set of ping statistics: packet counts, loss, minimum, maximum and average round-trip
 * times, standard deviation, and the host pinged with its type.
 */
package com.lorrovia.sdk.android.utb

data class PingsStats(
    val packetsSent: Int = 0,
    val packetsReceived: Int = 0,
    val packetsLoss: Double = 0.0,
    val roundTripTimeMin: Double = 0.0,
    val roundTripTimeMax: Double = 0.0,
    val roundTripTimeAvg: Double = 0.0,
    val standardDeviation: Double = 0.0,
    val pingHost: String? = "",
    val pingHostType: PingHostType = PingHostType.NONE
)
