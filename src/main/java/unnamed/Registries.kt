/*
 * State of the kinds that need no Android host: the queue's nodes, the primitive registry's
 * entries and keys, the operation tracker's states, and the field descriptor's parts.
 */
package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

/** A node of the linked queue: the reference is the link to the next node. */
class LinkedNode : AtomicReference<LinkedNode?>() {
    @JvmField
    var value: Any? = null
}

/** Maps that a registry holder starts from; the holder copies them. */
class PrimitiveRegistrySnapshot(
    @JvmField val constructors: Map<Any?, Any?>,
    @JvmField val wrappers: Map<Any?, Any?>
)

data class ConstructorEntry(val keyClass: Class<*>, val primitiveClass: Class<*>)

/** The key a constructor is registered under: equal when both classes are. */
data class PrimitiveKey(val keyClass: Class<*>, val primitiveClass: Class<*>)

/** A wrapper; its variant picks the input class it is filed under. */
data class WrapperEntry(val variant: Int)

interface AeadPrimitive

interface DeterministicAeadPrimitive

interface HybridPrimitive

interface MacPrimitive

/** A value that observers read; setValue publishes a new one. */
open class LiveValue {
    @Volatile
    private var current: Any? = null

    fun getValue(): Any? = current

    fun setValue(value: Any?) {
        current = value
    }
}

class MutableLiveValue : LiveValue()

/** A future that its owner completes with a value or an exception. */
class SettableResult : CompletableFuture<Any?>() {
    fun set(value: Any?): Boolean = complete(value)

    fun setException(throwable: Throwable): Boolean = completeExceptionally(throwable)
}

open class OperationState

class OperationSuccess : OperationState()

class OperationInProgress : OperationState()

class OperationFailure(@JvmField val throwable: Throwable) : OperationState()

class ValueEncoder

class EncoderOptions

/** The insert side of the work dependency table, made for the database that a holder reads. */
class WorkInsertAdapter(database: androidx.work.impl.WorkDatabase, kind: Int)
