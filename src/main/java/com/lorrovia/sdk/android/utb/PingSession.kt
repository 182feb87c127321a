/*
 * Holds the settings for repeating ping sessions: the wait interval, its multiplying factor and a
 * packet loss threshold.
 */
package com.lorrovia.sdk.android.utb

data class PingSession(
    val sessionIntervalInSeconds: Int = 0,
    val sessionReInitiateFactor: Int = 0,
    val packetLossThreshold: Int = 0,
)
