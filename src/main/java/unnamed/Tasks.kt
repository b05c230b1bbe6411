/*
 * Tasks and what runs on them: font results, listener keys, the event scheduler's parts, request
 * parameters, and the crash reports that are sent at crash time.
 */
package unnamed

import android.graphics.Typeface
import androidx.core.provider.FontsContractCompat
import java.time.Clock
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** A task that completes, with a value or an exception, when its work does. */
open class PendingTask : CompletableFuture<Any?>()

class PendingTaskImpl : PendingTask()

object TaskUtils {
    @JvmStatic
    fun forResult(value: Any?): PendingTaskImpl {
        val task = PendingTaskImpl()
        task.complete(value)
        return task
    }

    /** Completes with null once every task has, or with the first failure. */
    @JvmStatic
    fun whenAll(tasks: List<PendingTask>): PendingTaskImpl {
        val task = PendingTaskImpl()
        CompletableFuture.allOf(*tasks.toTypedArray()).whenComplete { _, failure ->
            if (failure == null) task.complete(null) else task.completeExceptionally(failure.cause ?: failure)
        }
        return task
    }

    /** Runs the work on the executor; the task completes when it ends. */
    @JvmStatic
    fun runOn(executor: Executor, work: () -> Unit): PendingTask {
        val task = PendingTask()
        executor.execute {
            try {
                work()
                task.complete(null)
            } catch (e: Throwable) {
                task.completeExceptionally(e)
            }
        }
        return task
    }
}

/** A font request's outcome: result code 0 with the typeface, or the code of the failure. */
class FontResult(@JvmField val resultCode: Int) {
    lateinit var typeface: Typeface

    constructor(typeface: Typeface) : this(0) {
        this.typeface = typeface
    }
}

typealias CallbackExecutor = Executor

/** Kind 2 hands the typeface to the callback. */
class TypefaceRunnable(private val callback: CallbackAdapter, private val typeface: Typeface, kind: Int) : Runnable {
    override fun run() {
        callback.onTypefaceRetrieved(typeface)
    }
}

class FailureRunnable(private val callback: CallbackAdapter, private val code: Int) : Runnable {
    override fun run() {
        callback.onTypefaceRequestFailed(code)
    }
}

/** The key a listener is kept under in a FlowSource's listeners. */
class ListenerKey

class EventStore

typealias TimeSource = Clock

class EventScheduler(@JvmField val store: EventStore, @JvmField val clock: TimeSource)

class ParamValue

class RequestBuilder {
    @JvmField
    val params = LinkedHashMap<String?, ParamValue?>()

    fun setParam(name: String?, value: ParamValue?): RequestBuilder {
        params[name] = value
        return this
    }
}

class AppSettings

class CrashSendRequest(@JvmField val controller: CrashController, @JvmField val useSessionId: Boolean)

/** Crash reports, by session id, recorded and not yet submitted for sending. */
class CrashController(@JvmField val reportUploader: ReportUploader) {
    @JvmField
    val executors = CrashExecutors()

    @JvmField
    val recorded = ConcurrentLinkedQueue<String>()

    companion object {
        /** On the background executor, submits every recorded report to the uploader. */
        @JvmStatic
        fun submitAllReports(controller: CrashController): PendingTask =
            TaskUtils.runOn(controller.executors.backgroundExecutor) {
                while (true) {
                    controller.reportUploader.queued.add(controller.recorded.poll() ?: break)
                }
            }
    }
}

class CrashExecutors {
    @JvmField
    val backgroundExecutor: Executor = WorkerExecutor()
}

/** Runs its tasks one after another on a thread of its own. */
class WorkerExecutor : Executor {
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "crash-worker").apply { isDaemon = true } }

    override fun execute(command: Runnable) {
        thread.execute(command)
    }
}

/** Sends submitted reports to the report server. */
class ReportUploader(private val server: ReportServer) {
    @JvmField
    val queued = ConcurrentLinkedQueue<String>()

    /** On the executor, sends the reports of the session given, or all of them when it is null. */
    fun sendReports(sessionId: String?, executor: WorkerExecutor): PendingTask = TaskUtils.runOn(executor) {
        queued.removeIf { report -> (sessionId == null || report == sessionId).also { if (it) server.upload(report) } }
    }
}
