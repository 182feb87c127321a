/*
 * Replacement for the ping library: one packet's outcome and round-trip time.
 */
package com.pingchecker.ping.model

data class PingResult(
    val host: String,
    val sequence: Int,
    val reachable: Boolean,
    val timeMs: Double
)
