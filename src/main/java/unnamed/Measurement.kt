/*
 * The trigger URI registration that TaggedHolder's retry policy works on: the URIs waiting, the
 * manager that hands them to the device one at a time, and the runtime's storage, flags and
 * logger. Registering a URI with the device belongs to its ad services, which are not rebuilt.
 */
package unnamed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray

/** A trigger URI to register, with the source it came from and when. */
class TriggerUri(@JvmField val source: Int, @JvmField val timestamp: Long)

/** A flag; get gives the value passed, or the flag's default when that is null. */
class MeasurementFlag(@JvmField val name: String, private val defaultValue: Any) {
    fun get(value: Any?): Any = value ?: defaultValue
}

object MeasurementFlags {
    @JvmField
    val URI_RETRY_CLASSIFICATION = MeasurementFlag("measurement.uri_retry_classification", false)

    /** In seconds: a retry delay past this starts again at 1. */
    @JvmField
    val MAX_RETRY_DELAY = MeasurementFlag("measurement.max_retry_delay", 64)
}

/** Flag values set for this runtime, by flag name; a flag not set has its default. */
class MeasurementConfig(private val values: Map<String, Any> = emptyMap()) {
    fun isEnabled(appId: String?, flag: MeasurementFlag): Boolean = flag.get(values[flag.name]) as Boolean
}

/** A Bundle kept under one name for as long as the runtime lives. */
class BundlePref {
    @Volatile
    private var bundle = Bundle()

    fun put(value: Bundle) {
        bundle = value
    }

    fun get(): Bundle = bundle
}

class MeasurementStorage {
    @JvmField
    val uriSourcesPref = BundlePref()

    /** The stored timestamp of each URI source, by source. */
    fun getUriSources(): SparseArray<Long> {
        val stored = uriSourcesPref.get()
        val sources = stored.getIntArray("uriSources") ?: IntArray(0)
        val timestamps = stored.getLongArray("uriTimestamps") ?: LongArray(0)
        val map = SparseArray<Long>()
        for (index in 0 until minOf(sources.size, timestamps.size)) {
            map.put(sources[index], timestamps[index])
        }
        return map
    }
}

/** Writes to the platform log at one priority. */
class LogLevel(private val priority: Int) {
    fun log(message: String, first: Any?, second: Any?) {
        Log.println(priority, MeasurementLogger.TAG, "$message: $first, $second")
    }

    fun logDetailed(message: String, first: Any?, second: Any?, third: Any?) {
        Log.println(priority, MeasurementLogger.TAG, "$message: $first, $second, $third")
    }
}

class MeasurementLogger {
    @JvmField
    val error = LogLevel(Log.ERROR)

    @JvmField
    val warn = LogLevel(Log.WARN)

    companion object {
        const val TAG = "Measurement"

        /** The text of a value that may be logged as it is. */
        @JvmStatic
        fun loggable(value: Any?): String = value.toString()
    }
}

class AppIdentity(private val appId: String) {
    fun getAppId(): String = appId
}

/** One app's measurement runtime; its work runs on the worker looper. */
class MeasurementRuntime(appId: String, @JvmField val config: MeasurementConfig, @JvmField val workerLooper: Looper) {
    @JvmField
    val storage = MeasurementStorage()

    @JvmField
    val logger = MeasurementLogger()

    private val identity = AppIdentity(appId)

    fun appIdentity(): AppIdentity = identity

    companion object {
        @JvmStatic
        fun ensureInitialized(storage: MeasurementStorage?) {
            checkNotNull(storage) { "Storage not created" }
        }

        @JvmStatic
        fun ensureLoggerReady(logger: MeasurementLogger?) {
            checkNotNull(logger) { "Logger not created" }
        }
    }
}

/** Hands the pending trigger URIs to the device one at a time, on the runtime's worker. */
class TriggerUriManager(@JvmField val runtime: MeasurementRuntime) {
    @JvmField
    var registrationInFlight = false

    @JvmField
    var backgroundRestricted = false

    @JvmField
    var retryDelaySeconds = 1

    @JvmField
    var retryTask: DelayedTask? = null

    private val pending = ArrayList<TriggerUri?>()

    fun assertWorker() {
        check(Looper.myLooper() == runtime.workerLooper) { "Not on the worker thread" }
    }

    fun pendingUris(): MutableList<TriggerUri?> = pending

    /** Takes the next URI off the pending list and marks its registration in flight. */
    fun processNextUri() {
        assertWorker()
        if (pending.isEmpty()) {
            return
        }
        pending.removeAt(0)
        registrationInFlight = true
    }
}

/** Kind 1 moves the manager on to its next URI once the delay has passed. */
class DelayedTask(private val manager: TriggerUriManager, runtime: MeasurementRuntime, kind: Int) : Runnable {
    private val handler = Handler(runtime.workerLooper)

    fun schedule(delayMs: Long) {
        handler.removeCallbacks(this)
        handler.postDelayed(this, delayMs)
    }

    override fun run() {
        manager.processNextUri()
    }
}
