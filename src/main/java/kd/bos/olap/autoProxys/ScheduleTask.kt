/*
 * Base for recurring jobs. execute works out a first delay in seconds and schedules executeCore on
 * the shared executor, repeating every taskInterval seconds. Subclasses supply taskName and
 * executeCore, and can wrap work in dealException, which logs failures tagged with taskName and
 * returns null.
 */
package kd.bos.olap.autoProxys

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import org.slf4j.Logger

abstract class ScheduleTask(
    private val initialExecutionHour: Int,
    private val initialExecutionMinute: Int,
    private val initialExecutionSecond: Int,
    private val taskInterval: Long,
    val logger: Logger,
) {
    protected abstract val taskName: String

    fun execute() {
        val initialDelay: Long
        // An hour of -1 starts the task after one second instead of at a fixed time of day
        if (initialExecutionHour == -1) {
            initialDelay = 1
        } else {
            val calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = initialExecutionHour
            calendar[Calendar.MINUTE] = initialExecutionMinute
            calendar[Calendar.SECOND] = initialExecutionSecond
            // If today's target time is now or past, it moves to tomorrow; for example, at 10:00 a
            // 09:30 target gives a first run at 09:30 the next day.
            if (calendar.time <= Date()) {
                calendar.add(Calendar.DATE, 1)
            }
            // The delay is rounded up to whole seconds, so the first run is not early.
            initialDelay = (calendar.time.time - Date().time + 999) / 1000
        }
        // Under scheduleAtFixedRate, an exception escaping executeCore stops all later runs.
        OlapAutoProxyMain.executorService.scheduleAtFixedRate(
            { executeCore() },
            initialDelay,
            taskInterval,
            TimeUnit.SECONDS,
        )
    }

    protected abstract fun executeCore()

    protected fun <T> dealException(
        tryBlock: () -> T,
        beforeLogException: (Exception) -> Unit = {},
    ): T? {
        return try {
            tryBlock()
        } catch (ex: Exception) {
            beforeLogException(ex)
            // A ComparisonException is logged as a warning without a stack trace, while other
            // exceptions are logged as errors with one.
            if (ex is ComparisonException) {
                logger.selfWarn(ex.message)
            } else {
                logger.selfError(ex.message, ex)
            }
            // A null result can mean failure or a null returned by tryBlock.
            null
        }
    }

    protected fun Logger.selfInfo(message: String?) =
        this.info("${this@ScheduleTask.taskName} - $message")

    protected fun Logger.selfWarn(message: String?) =
        this.warn("${this@ScheduleTask.taskName} - $message")

    protected fun Logger.selfError(message: String?) =
        this.error("${this@ScheduleTask.taskName} - $message")

    private fun Logger.selfError(message: String?, ex: Exception) =
        this.error("${this@ScheduleTask.taskName} - $message", ex)
}
