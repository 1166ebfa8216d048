/*
 * One shared scheduled thread pool, sized to the processor count, that scheduled tasks run on.
 */
package kd.bos.olap.autoProxys

import java.util.concurrent.Executors

object OlapAutoProxyMain {
    val executorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors())
}
