/*
 * Plain JUnit checks of TaggedHolder's roles that need no Android runtime, where the constructor
 * argument picks the role: a queue (18), a primitive registry (20, or one built from a snapshot),
 * an operation tracker (16 and 5) and a field descriptor. Results are read back through first,
 * second and kind.
 */
package unnamed

import java.security.GeneralSecurityException
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRolesTest {
    @Test
    fun queueGivesElementsInOrderThenNull() {
        val queue = TaggedHolder(18)
        assertTrue(queue.isEmpty())
        listOf("a", "b", "c").forEach { queue.offer(it) }
        assertFalse(queue.isEmpty())
        // Four polls on three elements give them in offer order, and the fourth gives null rather
        // than throwing.
        assertEquals(listOf("a", "b", "c", null), List(4) { queue.poll() })
        assertTrue(queue.isEmpty())
    }

    @Test
    fun queueClearDrainsAndRefusesNull() {
        val queue = TaggedHolder(18)
        listOf("a", "b", "c").forEach { queue.offer(it) }
        queue.clear()
        assertTrue(queue.isEmpty())
        assertNull(queue.poll())
        // Offering null throws a NullPointerException with exactly this message.
        assertEquals("Null is not a valid element", assertThrows(NullPointerException::class.java) { queue.offer(null) }.message)
    }

    @Test
    fun constructorRegistryAcceptsAnEqualEntryAgain() {
        val registry = TaggedHolder(20)
        val entry = ConstructorEntry(String::class.java, AeadPrimitive::class.java)
        registry.registerPrimitiveConstructor(entry)
        // Registering the same entry again, and then an equal new one, does not throw; the map
        // keeps the first object under its PrimitiveKey.
        registry.registerPrimitiveConstructor(entry)
        registry.registerPrimitiveConstructor(ConstructorEntry(String::class.java, AeadPrimitive::class.java))
        assertSame(entry, (registry.first as Map<*, *>)[PrimitiveKey(String::class.java, AeadPrimitive::class.java)])
        // A null entry is refused with a NullPointerException.
        assertThrows(NullPointerException::class.java) { registry.registerPrimitiveConstructor(null) }
    }

    @Test
    fun wrapperRegistryFilesByVariantAndRefusesADifferentWrapper() {
        val registry = TaggedHolder(20)
        // WrapperEntry(n) is expected to be filed under these primitive classes, so second maps
        // each class to its wrapper.
        val expected = mapOf(0 to AeadPrimitive::class.java, 1 to DeterministicAeadPrimitive::class.java,
            2 to HybridPrimitive::class.java, 3 to MacPrimitive::class.java)
        val wrappers = expected.keys.map { WrapperEntry(it) }
        wrappers.forEach { registry.registerPrimitiveWrapper(it) }
        assertEquals(expected.values.zip(wrappers).toMap(), registry.second)
        // Another WrapperEntry(3) is accepted and the stored wrapper stays the first one.
        registry.registerPrimitiveWrapper(WrapperEntry(3))
        assertSame(wrappers[3], (registry.second as Map<*, *>)[MacPrimitive::class.java])
        // WrapperEntry(4) is refused with GeneralSecurityException.
        assertThrows(GeneralSecurityException::class.java) { registry.registerPrimitiveWrapper(WrapperEntry(4)) }
    }

    @Test
    fun registryFromSnapshotLeavesTheSnapshotAsItWas() {
        val entry = ConstructorEntry(String::class.java, MacPrimitive::class.java)
        val snapshot = PrimitiveRegistrySnapshot(mapOf(PrimitiveKey(String::class.java, MacPrimitive::class.java) to entry), emptyMap())
        // The registry copies the snapshot's maps: afterwards the registry holds 2 constructors
        // while the snapshot still has 1 constructor and no wrappers.
        val registry = TaggedHolder(snapshot)
        registry.registerPrimitiveConstructor(entry)
        registry.registerPrimitiveConstructor(ConstructorEntry(Int::class.java, MacPrimitive::class.java))
        registry.registerPrimitiveWrapper(WrapperEntry(0))
        assertEquals(1, snapshot.constructors.size)
        assertEquals(2, (registry.first as Map<*, *>).size)
        assertTrue(snapshot.wrappers.isEmpty())
    }

    @Test
    fun operationTrackerCompletesOnSuccessOrFailureOnly() {
        val tracker = TaggedHolder(16)
        val future = tracker.second as SettableResult
        // The live value starts at IN_PROGRESS, and another in-progress state leaves the future
        // pending; only SUCCESS completes it and updates the live value.
        assertSame(TaggedHolder.IN_PROGRESS, (tracker.first as LiveValue).getValue())
        tracker.setState(OperationInProgress())
        assertFalse(future.isDone)
        tracker.setState(TaggedHolder.SUCCESS)
        assertSame(TaggedHolder.SUCCESS, future.get())
        assertSame(TaggedHolder.SUCCESS, (tracker.first as LiveValue).getValue())

        val failing = TaggedHolder(5)
        val cause = RuntimeException("boom")
        failing.setState(OperationFailure(cause))
        // A failure state fails the future, and get wraps the original cause in an
        // ExecutionException.
        assertSame(cause, assertThrows(ExecutionException::class.java) { (failing.second as SettableResult).get() }.cause)
    }

    @Test
    fun operationTrackerOfKind16RefusesFailure() {
        val cause = RuntimeException()
        // Kind 16 rethrows a registration failure as IllegalStateException carrying the cause.
        assertSame(cause, assertThrows(IllegalStateException::class.java) { TaggedHolder(16).onRegistrationFailure(cause) }.cause)
    }

    @Test
    fun fieldDescriptorHoldsNameAndEncoder() {
        val encoder = ValueEncoder()
        val descriptor = TaggedHolder("field", encoder, EncoderOptions())
        // The name, encoder and options constructor gives kind 3, with the name in second and the
        // encoder in first.
        assertEquals(3, descriptor.kind)
        assertEquals("field", descriptor.second)
        assertSame(encoder, descriptor.first)
    }
}
