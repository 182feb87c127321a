/*
 * Runs repeating rounds of pings on an IO coroutine scope and passes an averaged result for each
 * round to callback. startSession waits sessionIntervalInSecond seconds and then starts Ping; each
 * onFinish from pingListener goes to handlePingStats, which stores the result. After the third
 * result, callback gets calculateSummary, and scheduleSessionPing clears the round, multiplies the
 * interval by sessionReInitiateFactor and starts the next wait. stopAllActiveSession ends the ping
 * session and cancels the whole scope.
 */
package com.lorrovia.sdk.android.utb

import com.lorrovia.sdk.android.common.logD
import com.lorrovia.sdk.android.common.logE
import com.pingchecker.UTBChecker
import com.pingchecker.event.PingListener
import com.pingchecker.event.UtbPingHostType
import com.pingchecker.ping.Ping
import com.pingchecker.ping.PingConfiguration
import com.pingchecker.ping.model.PingResult
import com.pingchecker.ping.model.UtbPingsStats
import com.pingchecker.util.error.PingException

import java.util.ArrayList
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SessionUTBChecker(
    private val pingSession: PingSession,
    private val pingConfiguration: PingConfiguration,
    private val callback: ((UtbPingsStats) -> Unit),
) : UTBChecker {
    val TAG = this::class.java.name
    /**
     * Logs uncaught failures from coroutines launched in scope, so they do not go to the thread's
     * default handler.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        "$TAG: coroutine failed. ${throwable.message}".logE()
    }
    /**
     * Holds the results of the current round only; clearSessionData empties it when a round ends
     * or the session stops.
     */
    private val pingStatsList = arrayListOf<UtbPingsStats>()
    private val ping: Ping by lazy { Ping() }
    /**
     * A mutable copy of the configured interval; it is multiplied after every round and never
     * reset, so the waits change geometrically.
     */
    private var sessionIntervalInSecond = pingSession.sessionIntervalInSeconds
    private var job: Job? = null
    private val scope =
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler)
    private var currentPingCount = 0

    /*====
    Ping listener
    ====*/
    private val pingListener = object : PingListener {
        override fun onFinish(pingsStats: UtbPingsStats) {
            "$ping ${this@SessionUTBChecker}: STATS $pingsStats".logD()
            handlePingStats(pingsStats)
        }

        override fun onResult(pingResult: PingResult?) {
            "$ping ${this@SessionUTBChecker}: RESULT $pingResult".logD()
        }
    }

    /**
     * clearing session data
     */
    private fun clearSessionData() {
        currentPingCount = 0
        pingStatsList.clear()
    }

    /**
     * Handle ping response and append in the list
     */
    private fun handlePingStats(pingsStats: UtbPingsStats) {
        currentPingCount++
        pingStatsList.add(pingsStats)
        // A round ends at the third finished ping. The summary has to be taken here, before
        // scheduleSessionPing clears the list.
        if (currentPingCount >= 3) {
            callback.invoke(calculateSummary())
            scheduleSessionPing()
        }
    }

    /**
     * calling next ping based on [sessionIntervalInSecond] value
     */
    private fun scheduleSessionPing() {
        try {
            stopSession()
            // Example: with an interval of 10 and a factor of 2, the later waits are 20 and then
            // 40 seconds. A factor of 0 sets the interval to 0, so the new job skips its ping and
            // the rounds stop.
            if (sessionIntervalInSecond > 0) {
                sessionIntervalInSecond *= pingSession.sessionReInitiateFactor
                startSession()
            }
        } catch (e: CancellationException) {
            e.printStackTrace()
            "scheduleNextPing cancelled. ${e.message}".logE()
            // Rethrown after logging so that coroutine cancellation still propagates.
            throw e
        }
    }

    private fun startPing() {
        ping.startPing(pingConfiguration, pingListener)
    }

    private fun stopPing() {
        ping.stopPing()
    }

    /**
     * Sums the packet counts and averages every other value over the stored results; the host
     * fields come from the last item. Example: two results with average times of 20 and 30 and 10
     * packets sent each give 25 and 20. With an empty list, each division by 0.0 gives NaN.
     */
    fun calculateSummary(): UtbPingsStats {
        var packetsSent = 0
        var packetsReceived = 0
        var packetsLoss = 0.0
        var roundTripTimeMin = 0.0
        var roundTripTimeAvg = 0.0
        var roundTripTimeMax = 0.0
        var standardDeviation = 0.0
        var pingHost = ""
        var utbPingHostType = UtbPingHostType.NONE
        for (item in pingStatsList) {
            packetsSent += item.packetsSent
            packetsReceived += item.packetsReceived
            packetsLoss += item.packetsLoss
            roundTripTimeMin += item.roundTripTimeMin
            roundTripTimeMax += item.roundTripTimeMax
            roundTripTimeAvg += item.roundTripTimeAvg
            standardDeviation += item.standardDeviation
            utbPingHostType = item.utbPingHostType
            pingHost = item.pingHost
        }

        val size = pingStatsList.size.toDouble()

        return UtbPingsStats(
            packetsSent = packetsSent,
            packetsReceived = packetsReceived,
            packetsLoss = packetsLoss / size,
            roundTripTimeMin = roundTripTimeMin / size,
            roundTripTimeMax = roundTripTimeMax / size,
            roundTripTimeAvg = roundTripTimeAvg / size,
            standardDeviation = standardDeviation / size,
            pingHost = pingHost,
            utbPingHostType = utbPingHostType
        )
    }

    /**
     * Returns the live backing list, not a copy, so it shows later additions and clearing.
     */
    val statsList: ArrayList<UtbPingsStats>
        get() = pingStatsList

    companion object {
        fun newInstance(
            pingSession: PingSession,
            pingConfiguration: PingConfiguration,
            listener: (pingsStats: UtbPingsStats) -> Unit,
        ): SessionUTBChecker {
            return SessionUTBChecker(pingSession, pingConfiguration, listener)
        }
    }

    @Throws(PingException::class)
    override fun startSession() {
        "Starting session..$sessionIntervalInSecond".logE()
        // The wait runs before the ping, so even the first round is delayed. An interval of 0 or
        // less launches a job that does nothing.
        job = scope.launch {
            if (sessionIntervalInSecond > 0 && isActive) {
                "Started session..$sessionIntervalInSecond".logE()
                delay(sessionIntervalInSecond * 1000L)
                startPing()
            }
        }
    }

    /**
     * Once the scope is cancelled, later startSession calls launch into a cancelled scope, and
     * their wait and ping do not run.
     */
    override fun stopAllActiveSession() {
        stopSession()
        ping.endPingSession()
        scope.run {
            if (isActive) cancel()
        }
    }

    override fun stopSession() {
        "Stopping session..$sessionIntervalInSecond s".logE()
        // Resets the count and the list, so the results of a partial round are dropped.
        clearSessionData()
        stopPing()
        job?.run {
            if (isActive) cancel()
        }
    }

}
