package com.lorrovia.sdk.android.utb

import com.pingchecker.event.UtbPingHostType
import com.pingchecker.ping.PingConfiguration
import com.pingchecker.ping.model.UtbPingsStats

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionUTBCheckerTest {
    private val summaries = LinkedBlockingQueue<UtbPingsStats>()

    private fun checker(factor: Int) = SessionUTBChecker.newInstance(
        PingSession(1, factor, 50),
        PingConfiguration("127.0.0.1", 1, 1000, UtbPingHostType.DATA_CENTER)
    ) { summaries.add(it) }

    @Test
    fun summarySumsCountsAndAveragesTheRest() {
        val checker = checker(2)
        checker.statsList.addAll(listOf(
            UtbPingsStats(4, 4, 0.0, 1.0, 4.0, 2.0, 0.5, "a", UtbPingHostType.NONE),
            UtbPingsStats(4, 3, 10.0, 2.0, 5.0, 3.0, 1.0, "b", UtbPingHostType.NONE),
            UtbPingsStats(4, 2, 20.0, 3.0, 6.0, 4.0, 1.5, "c", UtbPingHostType.DATA_CENTER)
        ))
        // Worked through: sent 4+4+4=12 and received 4+3+2=9 are summed. Loss averages to
        // (0+10+20)/3=10; min, max, average and deviation average to 2, 5, 3 and 1. Host and type
        // come from the last entry.
        assertEquals(UtbPingsStats(12, 9, 10.0, 2.0, 5.0, 3.0, 1.0, "c", UtbPingHostType.DATA_CENTER), checker.calculateSummary())
    }

    @Test
    fun sessionsRepeatAtAGrowingIntervalUntilAFactorOfZeroEndsThem() {
        val growing = checker(2)
        growing.startSession()
        // The configuration sends one packet per run, so 3 packets sent means this first summary
        // covers three runs.
        assertEquals(3, summaries.poll(10, TimeUnit.SECONDS)!!.packetsSent)
        assertNotNull(summaries.poll(10, TimeUnit.SECONDS))
        growing.stopAllActiveSession()
        // This log line shows that a second session was started before the stop.
        assertTrue(ShadowLog.getLogs().any { it.msg == "Starting session..2" })

        summaries.clear()
        // A factor of 0 gives one summary and then nothing more for 3 seconds.
        checker(0).startSession()
        assertNotNull(summaries.poll(10, TimeUnit.SECONDS))
        assertNull(summaries.poll(3, TimeUnit.SECONDS))
    }
}
