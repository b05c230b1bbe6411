/*
 * Covers two TaggedHolder roles under Robolectric. One is the fragment lifecycle dispatcher, whose
 * calls pass from registry to parent registry along FragmentNode links. The other is the failure
 * callback of a trigger URI registration on TriggerUriManager: depending on the exception and on
 * URI_RETRY_CLASSIFICATION, it requeues the URI with a doubling delay, requeues it without a
 * delay, or drops it and records its source. The helpers give every test the same 14 lifecycle
 * calls and the same failure setup, so each test only varies the exception and the config.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FragmentsAndRetryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The helper returns the fourteen lifecycle calls, each with the flag false, so every
     * dispatcher is tested against the same set.
     */
    private fun dispatches(fragment: FragmentNode): List<(TaggedHolder) -> Unit> {
        val view = View(context)
        return listOf(
            { it.dispatchPreAttached(fragment, false) }, { it.dispatchAttached(fragment, false) },
            { it.dispatchPreCreated(fragment, false) }, { it.dispatchCreated(fragment, false) },
            { it.dispatchActivityCreated(fragment, false) }, { it.dispatchViewCreated(fragment, view, false) },
            { it.dispatchStarted(fragment, false) }, { it.dispatchResumed(fragment, false) },
            { it.dispatchPaused(fragment, false) }, { it.dispatchStopped(fragment, false) },
            { it.dispatchSaveInstanceState(fragment, Bundle(), false) }, { it.dispatchViewDestroyed(fragment, false) },
            { it.dispatchDestroyed(fragment, false) }, { it.dispatchDetached(fragment, false) }
        )
    }

    @Test
    fun everyDispatchIsForwardedUpToTheRoot() {
        val root = FragmentRegistry(null)
        // The chain runs leaf to middle to root, each registry's parent being a FragmentNode of
        // the one above.
        val middle = FragmentRegistry(FragmentNode(root))
        val leaf = FragmentRegistry(FragmentNode(middle))
        // Nothing in this program adds a listener; one found in the root's list shows the call got there.
        (root.lifecycleDispatcher.second as MutableList<Any?>).add(Any())
        for (dispatch in dispatches(FragmentNode(leaf))) {
            // Each of the fourteen calls has to throw on its own, so no call is dropped on the way
            // up.
            assertThrows(IllegalStateException::class.java) { dispatch(leaf.lifecycleDispatcher) }
        }
    }

    @Test
    fun registryWithoutParentReturnsQuietly() {
        val root = FragmentRegistry(null)
        // A root with no parent and an empty listener list lets all fourteen calls return without
        // throwing.
        dispatches(FragmentNode(root)).forEach { it(root.lifecycleDispatcher) }
    }

    /**
     * This config turns classification on; tests that pass MeasurementConfig() run with it off.
     */
    private val config = MeasurementConfig(mapOf(MeasurementFlags.URI_RETRY_CLASSIFICATION.name to true))

    private fun failure(config: MeasurementConfig, throwable: Throwable): Pair<TaggedHolder, TriggerUriManager> {
        val manager = TriggerUriManager(MeasurementRuntime("app-1", config, Looper.getMainLooper()))
        // The flag is set first so each test can see the failure clear it.
        manager.registrationInFlight = true
        val holder = TaggedHolder(TriggerUri(5, 300), manager, 0)
        holder.onRegistrationFailure(throwable)
        return holder to manager
    }

    @Test
    fun failedRegistrationWaitsAndTriesAgain() {
        // An unclassified failure clears the in-flight flag, requeues the URI, doubles the delay
        // from 1 to 2 and logs the app id; idling the looper for one second runs the retry, which
        // takes the URI and sets in-flight again.
        val (holder, manager) = failure(MeasurementConfig(), RuntimeException("busy"))
        assertFalse(manager.registrationInFlight)
        assertEquals(listOf(holder.first), manager.pendingUris())
        assertEquals(2, manager.retryDelaySeconds)
        assertTrue(ShadowLog.getLogsForTag(MeasurementLogger.TAG).last().msg.contains("app-1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(manager.pendingUris().isEmpty())
        assertTrue(manager.registrationInFlight)
    }

    @Test
    fun retriableFailuresRequeueWithoutScheduling() {
        // With classification on, both messages requeue the URI but keep the delay at 1 and
        // schedule no retry task; only the IllegalStateException sets backgroundRestricted.
        for (throwable in listOf(IllegalStateException("Background start not allowed"), RuntimeException("was garbage collected"))) {
            val (holder, manager) = failure(config, throwable)
            assertFalse(manager.registrationInFlight)
            assertEquals(listOf(holder.first), manager.pendingUris())
            assertEquals(1, manager.retryDelaySeconds)
            assertNull(manager.retryTask)
            assertEquals(throwable is IllegalStateException, manager.backgroundRestricted)
        }
    }

    @Test
    fun securityFailureDropsTheUriAndRecordsItsSource() {
        val manager = TriggerUriManager(MeasurementRuntime("app-1", config, Looper.getMainLooper()))
        val next = TriggerUri(7, 400)
        manager.pendingUris().add(next)
        val stored = Bundle()
        // Sources [2, 5] are stored with timestamps [100, 200]; after the drop they become [2, 5]
        // and [100, 300], so the entry for 5 takes 300 and the order stays the same.
        stored.putIntArray("uriSources", intArrayOf(2, 5))
        stored.putLongArray("uriTimestamps", longArrayOf(100, 200))
        manager.runtime.storage.uriSourcesPref.put(stored)
        // A delay of 8 shows that a dropped URI resets the delay to 1.
        manager.retryDelaySeconds = 8
        TaggedHolder(TriggerUri(5, 300), manager, 0).onRegistrationFailure(SecurityException("no permission"))
        val saved = manager.runtime.storage.uriSourcesPref.get()
        assertEquals(listOf(2, 5), saved.getIntArray("uriSources")!!.toList())
        assertEquals(listOf(100L, 300L), saved.getLongArray("uriTimestamps")!!.toList())
        assertEquals(1, manager.retryDelaySeconds)
        assertTrue(manager.pendingUris().isEmpty())
        // With the URI dropped, the queued next URI has been taken, so pending is empty and a
        // registration is in flight.
        assertTrue(manager.registrationInFlight)
        assertTrue(ShadowLog.getLogsForTag(MeasurementLogger.TAG).last().msg.contains("Dropping URI"))
    }

    @Test
    fun otherFailuresBackOffEvenWhenClassified() {
        // A SecurityException with this message, a null message, and an unmatched message are not
        // classified, so each doubles the delay to 2 and requeues one URI.
        for (throwable in listOf(SecurityException("needs READ_DEVICE_CONFIG"), RuntimeException(), RuntimeException("other"))) {
            val (_, manager) = failure(config, throwable)
            assertEquals(2, manager.retryDelaySeconds)
            assertEquals(1, manager.pendingUris().size)
        }
    }

    @Test
    fun backoffDelayDoublesThenRestarts() {
        val manager = TriggerUriManager(MeasurementRuntime("app-1", MeasurementConfig(), Looper.getMainLooper()))
        val holder = TaggedHolder(TriggerUri(5, 300), manager, 0)
        // The cap is read from a static field by reflection.
        val max = MeasurementFlags.MAX_RETRY_DELAY.get(null) as Int
        val delays = ArrayList<Int>()
        var task: DelayedTask? = null
        do {
            delays.add(manager.retryDelaySeconds)
            holder.onRegistrationFailure(RuntimeException("busy"))
            // The task captured on the first failure must stay the same across all failures, so
            // repeated failures keep a single retry task.
            task = task ?: manager.retryTask
            assertSame(task, manager.retryTask)
        } while (manager.retryDelaySeconds != 1)
        // Delays run 1, 2, 4 and so on up to the last power of two not above twice the cap, after
        // which the delay restarts at 1.
        assertEquals(generateSequence(1) { it * 2 }.takeWhile { it <= max * 2 }.toList(), delays)
        assertEquals(delays.size, manager.pendingUris().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(max.toLong()))
        // Idling for the cap runs the single retry, which takes exactly one of the requeued URIs.
        assertEquals(delays.size - 1, manager.pendingUris().size)
    }
}
