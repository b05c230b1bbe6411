/*
 * Robolectric checks of more TaggedHolder roles: passing font results to a callback through an
 * executor, removing a listener when a task completes, building an EventScheduler from providers,
 * setting a request parameter, sending crash reports, and a suspending collect. The collect tests
 * drive its continuation by hand through Resumable and CollectContinuation, covering the
 * synchronous finish, cancellation, a rethrown abort, suspension and resumption, and an unknown
 * label.
 */
package unnamed

import android.graphics.Typeface
import androidx.core.provider.FontsContractCompat
import java.time.Clock
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksAndFlowsTest {
    @Test
    fun fontResultReachesTheCallbackThroughTheExecutor() {
        val outcomes = ArrayList<Any>()
        val callback = CallbackAdapter(object : FontsContractCompat.FontRequestCallback() {
            override fun onTypefaceRetrieved(typeface: Typeface) {
                outcomes.add(typeface)
            }

            override fun onTypefaceRequestFailed(reason: Int) {
                outcomes.add(reason)
            }
        }, 0)
        val queued = ArrayList<Runnable>()
        // The executor only queues runnables, so outcomes stays empty until they run; running them
        // in order gives the typeface first, then the failure reason.
        val holder = TaggedHolder(callback, CallbackExecutor { queued.add(it) }, 0)
        holder.deliverResult(FontResult(Typeface.DEFAULT))
        holder.deliverResult(FontResult(-3))
        assertTrue(outcomes.isEmpty())
        queued.forEach { it.run() }
        assertEquals(listOf<Any>(Typeface.DEFAULT, -3), outcomes)
    }

    @Test
    fun completedTaskRemovesOnlyItsListener() {
        val source = FlowSource()
        val key = ListenerKey()
        val other = ListenerKey()
        source.listeners[key] = "mine"
        source.listeners[other] = "other"
        val task = PendingTask()
        // The task failed, yet completion still removes the key's listener and leaves the other
        // one in place.
        task.completeExceptionally(RuntimeException())
        TaggedHolder(key, source, 0).onComplete(task)
        assertEquals(mapOf(other to "other"), source.listeners)
    }

    @Test
    fun schedulerProviderBuildsANewSchedulerEachCall() {
        var store = EventStore()
        val clock = Clock.systemUTC()
        // The providers are lambdas read on each get, so swapping store shows the second scheduler
        // gets the new store and each get builds a new instance.
        val provider = TaggedHolder(StoreProvider { store }, ClockProvider { clock }, 0)
        val first = provider.get() as EventScheduler
        store = EventStore()
        val second = provider.get() as EventScheduler
        assertNotSame(first, second)
        assertSame(store, second.store)
        assertSame(clock, second.clock)
    }

    @Test
    fun requestParameterIsSetOnTheSameBuilder() {
        val builder = RequestBuilder()
        val value = ParamValue()
        // applyTo returns the same builder it was given, with the value stored under "name".
        assertSame(builder, TaggedHolder(builder, "name", 0).applyTo(value))
        assertSame(value, builder.params["name"])
    }

    /**
     * The helper records sessions "s1" and "s2", sends on a crash of "s1", waits up to 5 s for the
     * task and returns what the server received.
     */
    private fun sendOnCrash(useSessionId: Boolean): List<String> {
        val server = ReportServer()
        val controller = CrashController(ReportUploader(server))
        controller.recorded.addAll(listOf("s1", "s2"))
        val task = TaggedHolder("s1", CrashSendRequest(controller, useSessionId), 0).sendReportsOnCrash(AppSettings())!!
        assertNull(task.get(5, TimeUnit.SECONDS))
        return server.received
    }

    @Test
    fun crashReportsAreSubmittedAndSent() {
        assertEquals(listOf("s1", "s2"), sendOnCrash(false))
        // Without the session id both recorded sessions are sent; with it only "s1" is.
        assertEquals(listOf("s1"), sendOnCrash(true))
        val controller = CrashController(ReportUploader(ReportServer()))
        // Null settings give a task that is already done with a null result.
        val none = TaggedHolder("s1", CrashSendRequest(controller, true), 0).sendReportsOnCrash(null)!!
        assertTrue(none.isDone)
        assertNull(none.get())
    }

    private class Completion : Resumable {
        override val context = CallContext()
        /**
         * "none" lets a test tell whether resume was ever called.
         */
        var result: Any? = "none"

        override fun resume(result: Any?) {
            this.result = result
        }
    }

    /**
     * The sink doubles each value into Downstream and asks for more only while the value is below
     * 2: source 1, 2, 3 gives 2, then 4 and a stop, so 3 is never seen.
     */
    private val doubling = ValueSink { target, value ->
        (target as Downstream).values.add(value as Int * 2)
        value < 2
    }

    private class Downstream : EmittedValue {
        val values = ArrayList<Int>()
    }

    @Test
    fun collectForwardsUntilTheSinkStops() {
        val downstream = Downstream()
        val holder = TaggedHolder(FlowSource(1, 2, 3), doubling, 0)
        // A source that never suspends lets collect finish synchronously and return Unit.
        assertSame(Unit, holder.collectSuspending(downstream, Completion()))
        assertEquals(listOf(2, 4), downstream.values)

        val cancelled = Completion()
        cancelled.context.active = false
        // An inactive context makes collect throw CancellationException.
        assertThrows(CancellationException::class.java) { holder.collectSuspending(Downstream(), cancelled) }
        val foreign = AbortFlowException(Any())
        val failing = object : FlowSource() {
            override fun collect(collector: ValueForwarder, continuation: Resumable?): Any? = throw foreign
        }
        // An AbortFlowException built with some other object is rethrown unchanged, not swallowed.
        assertSame(foreign, assertThrows(AbortFlowException::class.java) {
            TaggedHolder(failing, doubling, 0).collectSuspending(Downstream(), Completion())
        })
    }

    @Test
    fun suspendedCollectFinishesWhenResumed() {
        var saved: Resumable? = null
        val suspending = object : FlowSource() {
            override fun collect(collector: ValueForwarder, continuation: Resumable?): Any? {
                saved = continuation
                return COROUTINE_SUSPENDED
            }
        }
        val holder = TaggedHolder(suspending, doubling, 0)
        val completion = Completion()
        // The source keeps the continuation and suspends, so collect returns COROUTINE_SUSPENDED
        // with the continuation at label 1; resuming it with Unit finishes and passes Unit to the
        // completion.
        assertSame(COROUTINE_SUSPENDED, holder.collectSuspending(Downstream(), completion))
        assertEquals(1, (saved as CollectContinuation).label)
        saved!!.resume(Unit)
        assertSame(Unit, completion.result)

        val wrong = CollectContinuation(holder, Completion())
        // Label 2 with the top bit set is not a state collectSuspending handles, so it throws with
        // this exact message.
        wrong.label = 2 or Int.MIN_VALUE
        val refused = assertThrows(IllegalStateException::class.java) { holder.collectSuspending(null, wrong) }
        assertEquals("call to 'resume' before 'invoke' with coroutine", refused.message)
    }
}
