/*
 * Demo task that fires one second after execute and logs the value dealException returns.
 */
package kd.bos.olap.autoProxys

import org.slf4j.LoggerFactory

class ExampleTask : ScheduleTask(-1, 0, 0, 1, LoggerFactory.getLogger("example")) {
    override val taskName = "example"

    override fun executeCore() {
        logger.selfInfo("got ${dealException({ 42 })}")
    }
}

fun main() {
    ExampleTask().execute()
    // Lets the one-second schedule fire a few runs before the shared pool shuts down.
    Thread.sleep(3500)
    OlapAutoProxyMain.executorService.shutdown()
}
