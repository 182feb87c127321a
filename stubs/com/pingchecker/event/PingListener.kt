/*
 * Replacement for the ping library: each reply through onResult, each run's statistics through
 * onFinish.
 */
package com.pingchecker.event

import com.pingchecker.ping.model.PingResult
import com.pingchecker.ping.model.UtbPingsStats

interface PingListener {
    fun onFinish(pingsStats: UtbPingsStats)

    fun onResult(pingResult: PingResult?)
}
