/*
 * Replacement for the ping library: the host a run pings, how many packets, and each packet's
 * timeout.
 */
package com.pingchecker.ping

import com.pingchecker.event.UtbPingHostType

data class PingConfiguration(
    val host: String,
    val count: Int,
    val timeoutMs: Int,
    val hostType: UtbPingHostType
)
