/*
 * Checks ScheduleTask's timing and logging through Probe, a subclass that records each run time in
 * runs and each log event in events. Tests start a probe, then poll those queues with timeouts or
 * compare the formatted events with exact expected lines. Probes share the global executor, so
 * timing assertions allow a second or so of slack.
 */
package kd.bos.olap.autoProxys

import java.time.LocalTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.slf4j.event.EventRecordingLogger
import org.slf4j.event.SubstituteLoggingEvent
import org.slf4j.helpers.SubstituteLogger

class ScheduleTaskTest {
    val events = LinkedBlockingQueue<SubstituteLoggingEvent>()
    val runs = LinkedBlockingQueue<LocalTime>()

    /**
     * With no time given, hour -1 selects the run-after-a-second mode; otherwise the hour, minute
     * and second of at are used, always with interval 1.
     */
    inner class Probe(at: LocalTime? = null) : ScheduleTask(
        at?.hour ?: -1,
        at?.minute ?: 0,
        at?.second ?: 0,
        1,
        EventRecordingLogger(SubstituteLogger("p", events, false), events),
    ) {
        override val taskName = "probe"

        override fun executeCore() {
            runs.add(LocalTime.now())
        }

        fun deal(block: () -> Int) = dealException(block) { logger.selfInfo("seen ${it.message}") }

        fun logAll() {
            logger.selfInfo("i")
            logger.selfWarn("w")
            logger.selfError("e")
        }
    }

    /**
     * Formats each event as level, message, throwable, for example "INFO probe - i null", which
     * shows the task name prefixed.
     */
    fun logged() = events.map { "${it.level} ${it.message} ${it.throwable}" }

    @Test
    fun `hour -1 runs after a second, then every interval`() {
        val start = LocalTime.now()
        Probe().execute()
        val first = runs.poll(3, SECONDS)!!
        assertTrue(first in start.plusSeconds(1)..start.plusSeconds(2))
        // The next run must land 0.5 to 1.5 seconds after the first, around the one-second
        // interval.
        assertTrue(runs.poll(3, SECONDS)!! in first.plusNanos(500000000)..first.plusNanos(1500000000))
    }

    @Test
    fun `a time of day runs at that second, or tomorrow when it is now`() {
        val at = LocalTime.now().plusSeconds(2).withNano(0)
        Probe(at).execute()
        assertTrue(runs.poll(5, SECONDS)!! in at..at.plusSeconds(2))
        // Now has already passed by the time execute runs, so the next run is about a day (86400
        // s) away.
        Probe(LocalTime.now()).execute()
        val queue = (OlapAutoProxyMain.executorService as ScheduledThreadPoolExecutor).queue
        assertTrue(queue.any { (it as ScheduledFuture<*>).getDelay(SECONDS) in 86398..86400 })
    }

    @Test
    fun `dealException returns the value, or logs and returns null`() {
        val task = Probe()
        val values = listOf(task.deal { 7 }, task.deal { throw ComparisonException("differs") }, task.deal { error("broke") })
        assertEquals(listOf(7, null, null), values)
        // The handler runs first in both cases; ComparisonException then logs WARN without a
        // throwable, while other exceptions log ERROR with it.
        val warned = listOf("INFO probe - seen differs null", "WARN probe - differs null", "INFO probe - seen broke null")
        assertEquals(warned + "ERROR probe - broke java.lang.IllegalStateException: broke", logged())
    }

    @Test
    fun `self logs name the task at each level`() {
        Probe().logAll()
        assertEquals(listOf("INFO probe - i null", "WARN probe - w null", "ERROR probe - e null"), logged())
    }
}
