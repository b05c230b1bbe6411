/*
 * The roles that TaggedHolder takes on through its interfaces, and the small checks that its
 * methods call where something is wrong.
 */
package unnamed

import android.util.Log
import android.view.KeyEvent
import java.security.GeneralSecurityException

/** Success and failure callbacks of a future. */
interface ResultCallback {
    fun onSuccess(value: Any?)

    fun onRegistrationFailure(throwable: Throwable)
}

/** Takes a key event and answers through the reply whether it was handled. */
interface KeyEventHandler {
    fun onKeyEvent(event: KeyEvent, reply: EventReply)
}

interface ElementQueue {
    fun offer(element: Any?): Boolean

    fun poll(): Any?

    fun isEmpty(): Boolean

    fun clear()
}

/** Hears that a task has completed, whatever its outcome. */
fun interface CompletionListener {
    fun onComplete(task: PendingTask?)
}

fun interface ValueProvider {
    fun get(): Any?
}

/** Providers of the store and of the clock that an EventScheduler is built from. */
typealias StoreProvider = ValueProvider
typealias ClockProvider = ValueProvider

interface RequestModifier {
    fun applyTo(value: ParamValue?): RequestBuilder
}

/** The platform side of an event stream: listen hands it the sink, cancel ends the stream. */
interface EventStreamHandler {
    fun setCallback(arguments: Any?, sink: EventEmitter?)

    fun onCancel()
}

/** Runs once the settings are known and returns the task that the crash-time sending makes. */
interface TaskContinuation {
    fun sendReportsOnCrash(value: Any?): PendingTaskImpl?
}

interface ValueCollector {
    fun collectSuspending(element: EmittedValue?, continuation: Resumable?): Any?
}

object Errors {
    @JvmStatic
    fun throwNull(message: String): Nothing = throw NullPointerException(message)

    @JvmStatic
    fun throwWithValue(value: Any?, prefix: String): Nothing = throw IllegalArgumentException(prefix + value)

    @JvmStatic
    fun throwUnexpected(): Nothing = throw IllegalStateException("Unexpected listener")
}

object SecurityErrors {
    @JvmStatic
    fun throwForType(value: Any?, prefix: String): Nothing = throw GeneralSecurityException(prefix + value)
}

object StateChecks {
    @JvmStatic
    fun throwNullArgument(message: String): Nothing = throw NullPointerException(message)
}

object ArgumentChecks {
    @JvmStatic
    fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException()
}

object Failures {
    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

object StringJoin {
    @JvmStatic
    fun finish(builder: StringBuilder, value: Any?, suffix: String): String =
        builder.append(value).append(suffix).toString()
}

object CameraLog {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
