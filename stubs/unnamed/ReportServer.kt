/*
 * Stand-in for the crash report server, a server that is not rebuilt here: it keeps the reports
 * that reach it, in the order they came.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

class ReportServer {
    @JvmField
    val received = CopyOnWriteArrayList<String>()

    fun upload(report: String) {
        received.add(report)
    }
}
