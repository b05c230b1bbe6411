/*
 * A flow collected step by step: the source, the forwarder that collects it into a sink, and the
 * continuation that resumes a collect which suspended.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** The context a call runs in; once it is no longer active, the call is cancelled. */
class CallContext {
    @Volatile
    @JvmField
    var active = true
}

/** A suspended call waiting for its result; a Throwable result is a failure. */
interface Resumable {
    val context: CallContext

    fun resume(result: Any?)
}

object ResultChecks {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Throwable) throw result
    }
}

object JobChecks {
    @JvmStatic
    fun ensureActive(context: CallContext) {
        if (!context.active) throw CancellationException("Call is no longer active")
    }
}

/** Thrown by a collector to stop the flow it collects; owner is that collector. */
class AbortFlowException(@JvmField val owner: Any?) : RuntimeException("Flow was aborted")

/** What a sink emits to, handed in with each collect. */
interface EmittedValue

/** Takes each value for the target; false stops the flow. */
fun interface ValueSink {
    fun accept(target: EmittedValue?, value: Any?): Boolean
}

/** Hands each value to the sink and stops the flow when the sink refuses more. */
class ValueForwarder(private val sink: ValueSink, private val element: EmittedValue?) {
    fun emit(value: Any?) {
        if (!sink.accept(element, value)) {
            throw AbortFlowException(this)
        }
    }
}

/**
 * Values emitted to a collector in order. collect returns COROUTINE_SUSPENDED when it suspends, and
 * the continuation is resumed when it ends. listeners holds who listens for the source's tasks.
 */
open class FlowSource(private vararg val values: Any?) {
    @JvmField
    val listeners: MutableMap<Any?, Any?> = HashMap()

    open fun collect(collector: ValueForwarder, continuation: Resumable?): Any? {
        for (value in values) {
            collector.emit(value)
        }
        return Unit
    }
}

/** The saved state of a collectSuspending call; resuming it runs the call again from its label. */
class CollectContinuation(private val holder: TaggedHolder, private val completion: Resumable?) : Resumable {
    @JvmField
    var label = 0

    @JvmField
    var result: Any? = null

    lateinit var collector: ValueForwarder

    override val context: CallContext
        get() = completion!!.context

    override fun resume(result: Any?) {
        this.result = result
        label = label or Int.MIN_VALUE
        val outcome = try {
            holder.collectSuspending(null, this)
        } catch (e: Throwable) {
            e
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion?.resume(outcome)
        }
    }
}
