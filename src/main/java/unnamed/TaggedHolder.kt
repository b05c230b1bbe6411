/*
 * Packs many small, unrelated helpers into one class whose integer kind picks the role an instance
 * plays; the two untyped slots first and second hold that role's state, and every method casts
 * them to the types its role expects. The roles include a linked multi-producer queue, a persisted
 * installation record written through a temp file and rename, a camera state publisher, a retry
 * policy for trigger URI registration, seek bar drawable tiling, fragment lifecycle forwarding to
 * a parent manager, key event and text input channels, and registries of primitive constructors
 * and wrappers. A constructor fixes the kind and fills the slots, so it must run before the
 * matching methods, and a method of another role fails at its first cast. The slots stay mutable:
 * some methods fill them lazily, such as the data file and the first tiled bitmap, and others
 * clear them, such as the event sink.
 */
package unnamed

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.database.Cursor
import android.graphics.BitmapShader
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.widget.AbsSeekBar
import android.widget.EditText
import androidx.core.provider.FontsContractCompat
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import io.flutter.view.FlutterCallbackInformation
import it.wayup.weteam.it.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import org.json.JSONException
import org.json.JSONObject

/**
 * Multi-purpose holder: [kind] selects the behaviour, [first] and [second] hold the state of that kind.
 */
class TaggedHolder : ResultCallback,
    KeyEventHandler,
    ElementQueue,
    CompletionListener,
    ValueProvider,
    RequestModifier,
    EventStreamHandler,
    TaskContinuation,
    ValueCollector {

    /**
     * Fixed at construction. Each constructor sets it, and toString and onRegistrationFailure
     * branch on it. Other methods instead assume the matching constructor was used and cast first
     * and second directly, so a method from another role throws ClassCastException.
     */
    @JvmField
    val kind: Int

    /**
     * Primary role object, for example the producer end of the queue, the Resources, the lazily
     * built data File, the camera registry or the received event sink. It may be null until a
     * method fills it.
     */
    @JvmField
    var first: Any? = null

    /**
     * Secondary role object, such as the consumer end of the queue, the package name for resource
     * lookups, the app instance, the published camera state or the fragment listener list.
     */
    @JvmField
    var second: Any? = null

    /**
     * Builds the kinds that need no arguments: 18 becomes a queue, 20 becomes empty registries,
     * and every other value becomes an operation tracker.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            18 -> {
                // Linked queue: first is the producer end, second the consumer end, both starting at an empty node.
                val producer = AtomicReference<LinkedNode>()
                first = producer
                val consumer = AtomicReference<LinkedNode>()
                second = consumer
                // Both ends must point at one shared empty node. isEmpty compares the ends by
                // identity, and poll reads values from the node after the consumer end, so the
                // first offered element hangs off this placeholder.
                val node = LinkedNode()
                // The consumer end is set before the producer end is swapped in. Once both refer
                // to the node, the queue reads as empty.
                consumer.lazySet(node)
                producer.getAndSet(node)
            }
            20 -> {
                // The map in first is filled by registerPrimitiveConstructor and the map in second
                // by registerPrimitiveWrapper.
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
            }
            else -> {
                // Any other kind, including 16, becomes an operation tracker. first carries the
                // latest OperationState for observers, and second holds the future completed on
                // success or failure.
                first = MutableLiveValue()
                second = SettableResult()
                // The operation starts in progress. Since that state is neither success nor
                // failure, the future stays pending.
                setState(IN_PROGRESS)
            }
        }
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(firstValue: Any?, secondValue: Any?, kind: Int) {
        this.kind = kind
        first = firstValue
        second = secondValue
    }

    /**
     * Kind 23 looks up string resources by name.
     */
    constructor(context: Context) {
        kind = 23
        ArgumentChecks.checkNotNull(context)
        val resources = context.resources
        first = resources
        // The package that owns this known resource id becomes the package getString searches, so
        // names resolve inside that package.
        second = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue)
    }

    constructor(name: String?, encoder: ValueEncoder?, options: EncoderOptions?) {
        kind = 3
        second = name
        first = encoder
    }

    constructor(messenger: MessageBus) {
        kind = 5
        // Kind 5 is an event stream handler. Registering this holder on the handle routes listen
        // and cancel to setCallback and onCancel, which keep the current sink in first.
        val handle = ChannelHandle(messenger, "dev.steenbakker.mobile_scanner/scanner/event")
        second = handle
        handle.setStreamHandler(this)
    }

    /**
     * Kind 0 reads work dependencies from the database. The insert adapter kept in second is built
     * for the same database.
     */
    constructor(database: WorkDatabase_Impl) {
        kind = 0
        first = database
        second = WorkInsertAdapter(database, 0)
    }

    constructor(manager: FragmentRegistry) {
        kind = 13
        first = manager
        // The listener list is copy-on-write, so its iterators see a snapshot and changes made
        // during a dispatch do not affect the pass already in progress.
        second = CopyOnWriteArrayList<Any?>()
    }

    constructor(channel: KeyEventChannel) {
        kind = 14
        // Kind 14 sends key events over the channel in first. The combiner in second produces the
        // character reported for each event.
        second = CharacterCombiner()
        first = channel
    }

    constructor(kind: Int, secondValue: Any?, firstValue: Any?, flag: Boolean) {
        this.kind = kind
        second = secondValue
        first = firstValue
    }

    constructor(registry: CameraRegistry) {
        kind = 8
        first = registry
        val state: LiveValue = MutableLiveValue()
        second = state
        // Observers start from CLOSED with no error, and updateState compares against the current
        // value before publishing anything new.
        state.setValue(PublicCameraState(CameraStateType.CLOSED, null))
    }

    constructor(snapshot: PrimitiveRegistrySnapshot) {
        kind = 20
        // Both maps are copied, so registrations made through this holder never change the
        // snapshot's own maps.
        first = HashMap<Any?, Any?>(snapshot.constructors)
        second = HashMap<Any?, Any?>(snapshot.wrappers)
    }

    /**
     * Kind 1 works on the seek bar for loadFromAttributes and tileify. second stays empty until
     * tileify remembers the first bitmap it tiles.
     */
    constructor(bar: AbsSeekBar?) {
        kind = 1
        first = bar
    }

    /**
     * Kind 19 persists installation data for the app in second. first stays null until getDataFile
     * creates the File.
     */
    constructor(app: AppInstance?) {
        kind = 19
        second = app
    }

    constructor(context: Context, keysetName: String?, prefFileName: String?) {
        kind = 22
        // A null keysetName is rejected before any slot is set.
        if (keysetName == null) {
            StateChecks.throwNullArgument("keysetName cannot be null")
            throw NullPointerException()
        }
        second = keysetName
        val applicationContext = context.applicationContext
        // Without a file name the default shared preferences are used. Otherwise the named file is
        // opened in private mode. Only the editor is kept, so this holder writes through it.
        if (prefFileName == null) {
            first = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            first = applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit()
        }
    }

    constructor(executor: DartExecutorRef?) {
        kind = 24
        val handler = CallbackAdapter(this, 1)
        // Kind 24 handles text input calls. The channel uses a JSON method codec, and incoming
        // calls go to a CallbackAdapter built around this holder.
        val channel = MethodChannelRef(executor, "flutter/textinput", JsonCallCodec.INSTANCE, null)
        first = channel
        channel.setMethodCallHandler(handler)
    }

    /**
     * Kind 11 attaches a change watcher to the text field and switches it to the shared editable
     * factory.
     */
    constructor(text: EditText) {
        kind = 11
        first = text
        val watcher = TextChangeWatcher(text)
        second = watcher
        text.addTextChangedListener(watcher)
        // Double-checked creation. The unlocked test skips the lock once the shared factory
        // exists, and the second test under LOCK stops two racing constructors from each
        // installing a factory.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.LOCK) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        // The class is loaded without being initialized. If the lookup fails the
                        // error is dropped, and the factory is still published with watcherClass
                        // left as it was.
                        WatcherEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            WatcherEditableFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                    }
                    WatcherEditableFactory.instance = factory
                }
            }
        }
        // Every text field set up this way shares the single factory instance.
        text.setEditableFactory(WatcherEditableFactory.instance)
    }

    /**
     * Kind 10 keeps the bundle path in first and the callback information in second, and toString
     * reads both.
     */
    constructor(manager: AssetManager?, path: String?, information: FlutterCallbackInformation?) {
        kind = 10
        first = path
        second = information
    }

    /**
     * Kind 7 keeps the timer owner in second. first starts empty and is the slot removeMessages
     * reads and clears.
     */
    constructor(owner: TimerOwner?) {
        kind = 7
        second = owner
        first = null
    }

    /**
     * Creates the file handle once, lazily, under a double-checked lock on this holder; later
     * calls return the cached File. checkNotDeleted runs before the path is built. Example: a
     * persistence key of abc gives filesDir/PersistedInstallation.abc.json.
     */
    fun getDataFile(): File {
        if (first == null) {
            synchronized(this) {
                if (first == null) {
                    val app = second as AppInstance
                    app.checkNotDeleted()
                    val filesDir = app.applicationContext.filesDir
                    val name = "PersistedInstallation." + app.getPersistenceKey() + ".json"
                    first = File(filesDir, name)
                }
            }
        }
        return first as File
    }

    fun getDependentWorkIds(prerequisiteId: String?): ArrayList<String?> {
        val database: WorkDatabase = first as WorkDatabase_Impl
        // Returns the ids of work specs that depend on the given prerequisite, one per matching
        // dependency row, in cursor order. A null id binds SQL NULL, and since = never matches
        // NULL, the list is then empty.
        val query = RoomSQLiteQuery.acquire("SELECT work_spec_id FROM dependency WHERE prerequisite_id=?", 1)
        if (prerequisiteId == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, prerequisiteId)
        }
        database.assertNotSuspendingTransaction()
        val cursor: Cursor = database.query(query)
        return try {
            // The list is sized from the row count up front. A NULL column becomes a null entry
            // rather than being skipped.
            val ids = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                ids.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
            ids
        } finally {
            // The cursor and the bound query are released in finally, so a failing read still
            // closes the cursor and hands the query back through release.
            cursor.close()
            query.release()
        }
    }

    /**
     * Looks up a string by resource name in the stored package. getIdentifier returns 0 when no
     * such string exists, and null is then returned instead of a lookup that would throw. Example:
     * a name the package does not define gives null.
     */
    fun getString(name: String?): String? {
        val packageName = second as String?
        val resources = first as Resources
        val identifier = resources.getIdentifier(name, "string", packageName)
        if (identifier == 0) {
            return null
        }
        return resources.getString(identifier)
    }

    /**
     * Serialises every field of the entry to JSON and writes it to a new temp file in filesDir.
     * The temp file is then renamed onto the data file, so that file is replaced in one step
     * rather than rewritten in place.
     */
    fun writeInstallation(entry: InstallationEntry) {
        try {
            val json = JSONObject()
            json.put("Fid", entry.fid)
            // The status is stored as its enum ordinal, which ties the file to the order of the
            // RegistrationStatus constants. readInstallation maps it back through values().
            json.put("Status", entry.registrationStatus.ordinal)
            json.put("AuthToken", entry.authToken)
            json.put("RefreshToken", entry.refreshToken)
            json.put("TokenCreationEpochInSecs", entry.tokenCreationEpochInSecs)
            json.put("ExpiresInSecs", entry.expiresInSecs)
            json.put("FisError", entry.fisError)
            val app = second as AppInstance
            app.checkNotDeleted()
            val file = File.createTempFile("PersistedInstallation", "tmp", app.applicationContext.filesDir)
            FileOutputStream(file).use { it.write(json.toString().toByteArray(charset("UTF-8"))) }
            // A failed rename is raised as IOException and caught below like the JSON and stream
            // failures, so the caller is not told about any of them.
            if (!file.renameTo(getDataFile())) {
                throw IOException("unable to rename the tmpfile to PersistedInstallation")
            }
        } catch (e: JSONException) {
        } catch (e: IOException) {
        }
    }

    /**
     * Reads the two PROGRESS_ATTRS drawables from the seek bar's styled attributes. Index 0 is the
     * indeterminate drawable and index 1 the progress drawable, matching the array order.
     */
    fun loadFromAttributes(set: AttributeSet?, defStyleAttr: Int) {
        val bar = first as AbsSeekBar
        val attributes = StyledAttributes.obtain(bar.context, set, PROGRESS_ATTRS, defStyleAttr)
        var drawable = attributes.getDrawable(0)
        if (drawable != null) {
            // An animated indeterminate drawable is rebuilt frame by frame, with each frame tiled
            // and clipped, keeping one-shot mode and the per-frame durations. Level 10000 is the
            // full drawable level, so every clipped frame draws completely.
            if (drawable is AnimationDrawable) {
                val frameCount = drawable.numberOfFrames
                val tiled = AnimationDrawable()
                tiled.isOneShot = drawable.isOneShot
                for (index in 0 until frameCount) {
                    val frame = tileify(drawable.getFrame(index), true)
                    frame!!.level = 10000
                    tiled.addFrame(frame, drawable.getDuration(index))
                }
                tiled.level = 10000
                drawable = tiled
            }
            bar.indeterminateDrawable = drawable
        }
        val progress = attributes.getDrawable(1)
        if (progress != null) {
            // The progress drawable gets no outer clip. Inside a layer list, tileify still clips
            // the progress and secondary progress layers.
            bar.progressDrawable = tileify(progress, false)
        }
        // Recycling gives the attributes back, so it must come after both reads.
        attributes.recycle()
    }

    /**
     * Publishes the state to observers first, then completes the future. On success the state
     * itself becomes the result, and on failure its throwable becomes the exception. Any other
     * state only updates the observed value.
     */
    fun setState(state: OperationState) {
        val future = second as SettableResult
        (first as MutableLiveValue).setValue(state)
        if (state is OperationSuccess) {
            future.set(state)
            return
        }
        if (state is OperationFailure) {
            future.setException(state.throwable)
        }
    }

    /**
     * Marks the reply as no longer awaiting and drops its payload before the text is submitted, so
     * the target receives the text with the reply already cleared.
     */
    fun reset(text: String?) {
        val reply = first as EventReply
        reply.awaiting = false
        reply.payload = null
        (second as InputTarget).submit(text)
    }

    fun deliverResult(result: FontResult) {
        val executor = second as CallbackExecutor
        val callback = first as CallbackAdapter
        val resultCode = result.resultCode
        // RESULT_OK means success and hands the typeface to the callback. Any other code is
        // passed on as the failure reason. Both outcomes run through the executor rather than
        // directly.
        if (resultCode == FontsContractCompat.FontRequestCallback.RESULT_OK) {
            executor.execute(TypefaceRunnable(callback, result.typeface, 2))
            return
        }
        executor.execute(FailureRunnable(callback, resultCode))
    }

    /**
     * Each call builds a Handler on the main looper and posts a task carrying this holder and the
     * map. The work therefore runs later on the main thread, even when the call already comes from
     * it.
     */
    fun postToMainThread(values: Map<*, *>?) {
        Handler(Looper.getMainLooper()).post(PostedTask(this, values, 3))
    }

    /**
     * Reads the whole data file in 16 KiB chunks into memory and parses it. A missing, unreadable
     * or malformed file yields an empty JSON object, so every field falls back to its default.
     */
    fun readInstallation(): InstallationEntry {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(16384)
        val json = try {
            FileInputStream(getDataFile()).use { input ->
                while (true) {
                    val read = input.read(chunk, 0, chunk.size)
                    if (read < 0) {
                        break
                    }
                    buffer.write(chunk, 0, read)
                }
                JSONObject(buffer.toString())
            }
        } catch (e: IOException) {
            JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
        // Defaults for an empty object: fid, both tokens and the error are null, the status is
        // ATTEMPT_MIGRATION, and the creation time and expiry are 0.
        val fid = json.optString("Fid", null)
        val attemptMigration = RegistrationStatus.ATTEMPT_MIGRATION
        val statusOrdinal = json.optInt("Status", attemptMigration.ordinal)
        val authToken = json.optString("AuthToken", null)
        val refreshToken = json.optString("RefreshToken", null)
        val tokenCreationEpochInSecs = json.optLong("TokenCreationEpochInSecs", 0L)
        val expiresInSecs = json.optLong("ExpiresInSecs", 0L)
        val fisError = json.optString("FisError", null)
        val builder = InstallationEntryBuilder()
        // The builder first receives the required defaults, which are then overwritten with the
        // parsed values. Bit 2 of setFlags accompanies tokenCreationEpochInSecs and bit 1
        // accompanies expiresInSecs, so both bits are set before build.
        builder.tokenCreationEpochInSecs = 0L
        builder.setFlags = (builder.setFlags.toInt() or 2).toByte()
        builder.setRegistrationStatus(attemptMigration)
        builder.expiresInSecs = 0L
        builder.setFlags = (builder.setFlags.toInt() or 1).toByte()
        builder.fid = fid
        // The stored ordinal is mapped back through values(), so it must come from the same
        // constant order that writeInstallation used.
        builder.setRegistrationStatus(RegistrationStatus.values()[statusOrdinal])
        builder.authToken = authToken
        builder.refreshToken = refreshToken
        builder.tokenCreationEpochInSecs = tokenCreationEpochInSecs
        builder.setFlags = (builder.setFlags.toInt() or 2).toByte()
        builder.expiresInSecs = expiresInSecs
        builder.setFlags = (builder.setFlags.toInt() or 1).toByte()
        builder.fisError = fisError
        return builder.build()
    }

    /**
     * Registers a constructor under the pair of its key class and primitive class. A repeat
     * registration returns quietly when an equal object is already stored. A non-equal
     * object under an existing key goes to SecurityErrors.throwForType and is never stored, and a
     * null entry goes to Errors.throwNull.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveConstructor(entry: ConstructorEntry?) {
        val constructors = first as HashMap<Any?, Any?>
        if (entry != null) {
            val key = PrimitiveKey(entry.keyClass, entry.primitiveClass)
            if (constructors.containsKey(key)) {
                val existing = constructors[key] as ConstructorEntry
                if (existing == entry) {
                    return
                }
                SecurityErrors.throwForType(
                    key,
                    "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: "
                )
                return
            }
            constructors[key] = entry
            return
        }
        Errors.throwNull("primitive constructor must be non-null")
    }

    /**
     * Registers a wrapper under the input class chosen by its variant: 0 AEAD, 1 deterministic
     * AEAD, 2 hybrid, and any other value MAC. Example: two different wrappers with variant 3 both
     * map to MacPrimitive, so the second one is a conflict.
     */
    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveWrapper(wrapper: WrapperEntry) {
        val wrappers = second as HashMap<Any?, Any?>
        val inputClass: Class<*> = when (wrapper.variant) {
            0 -> AeadPrimitive::class.java
            1 -> DeterministicAeadPrimitive::class.java
            2 -> HybridPrimitive::class.java
            else -> MacPrimitive::class.java
        }
        if (wrappers.containsKey(inputClass)) {
            val existing = wrappers[inputClass] as WrapperEntry
            // As for constructors, equality in both directions is enough here. A wrapper equal to
            // the stored one is accepted without replacing it.
            if (existing == wrapper && wrapper == existing) {
                return
            }
            SecurityErrors.throwForType(
                inputClass,
                "Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type"
            )
            return
        }
        wrappers[inputClass] = wrapper
    }

    /**
     * Rebuilds a drawable so that bitmaps repeat along the bar instead of stretching. Layer lists
     * are rebuilt recursively, and any other drawable type is returned unchanged. clip wraps a
     * tiled bitmap in a ClipDrawable so that the level decides how much of it shows.
     */
    fun tileify(drawable: Drawable?, clip: Boolean): Drawable? {
        if (drawable is LayerDrawable) {
            val count = drawable.numberOfLayers
            val layers = arrayOfNulls<Drawable>(count)
            for (layer in 0 until count) {
                val id = drawable.getId(layer)
                // Only the progress and secondary progress layers are clipped, because their
                // visible width follows the level. Other layers stay whole.
                layers[layer] = tileify(
                    drawable.getDrawable(layer),
                    id == android.R.id.progress || id == android.R.id.secondaryProgress
                )
            }
            val tiled = LayerDrawable(layers)
            // Ids, gravity, size and all insets are copied per index, so lookups by id and the
            // layer layout behave as in the source drawable.
            for (index in 0 until count) {
                tiled.setId(index, drawable.getId(index))
                tiled.setLayerGravity(index, drawable.getLayerGravity(index))
                tiled.setLayerWidth(index, drawable.getLayerWidth(index))
                tiled.setLayerHeight(index, drawable.getLayerHeight(index))
                tiled.setLayerInsetLeft(index, drawable.getLayerInsetLeft(index))
                tiled.setLayerInsetRight(index, drawable.getLayerInsetRight(index))
                tiled.setLayerInsetTop(index, drawable.getLayerInsetTop(index))
                tiled.setLayerInsetBottom(index, drawable.getLayerInsetBottom(index))
                tiled.setLayerInsetStart(index, drawable.getLayerInsetStart(index))
                tiled.setLayerInsetEnd(index, drawable.getLayerInsetEnd(index))
            }
            return tiled
        }
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            // Only the first bitmap seen is remembered in second. Later bitmaps are tiled but not
            // kept.
            if (second == null) {
                second = bitmap
            }
            // Eight radii, an x and a y value for each of the four corners, give rounded corners
            // of 5 with no inner cutout.
            val radii = floatArrayOf(5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f, 5.0f)
            val shape = RoundRectShape(radii, null, null)
            val shapeDrawable = ShapeDrawable(shape)
            // The shader repeats the bitmap horizontally and clamps it vertically by extending its
            // edge pixels, so a narrow bitmap tiles along the bar's length.
            val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP)
            shapeDrawable.paint.shader = shader
            // The source color filter is carried over so that tinting still applies to the tiled
            // shape.
            shapeDrawable.paint.colorFilter = drawable.paint.colorFilter
            if (clip) {
                // The visible part grows from the left as the level rises from 0 to 10000.
                return ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)
            }
            return shapeDrawable
        }
        return drawable
    }

    /**
     * Maps the internal camera state and optional error to a public state and publishes it only
     * when it differs. CONFIGURED reads as OPEN, RELEASING as CLOSING and RELEASED as CLOSED. A
     * PENDING_OPEN result never carries the error.
     */
    fun updateState(internalState: InternalCameraState, error: CameraStateError?) {
        val publicState: PublicCameraState
        // Error code 8 overrides the internal state and always reports CLOSED together with that
        // error.
        if (error != null && error.code == 8) {
            publicState = PublicCameraState(CameraStateType.CLOSED, error)
        } else {
            when (internalState) {
                InternalCameraState.PENDING_OPEN -> {
                    val registry = first as CameraRegistry
                    var closing = false
                    // The scan holds the registry lock so that no camera changes state midway, and
                    // it stops at the first CLOSING entry.
                    synchronized(registry.lock) {
                        val iterator = registry.cameraStates.entries.iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next().value.state == InternalCameraState.CLOSING) {
                                closing = true
                                break
                            }
                        }
                    }
                    // Another camera still closing means this one is effectively opening.
                    publicState = if (closing) {
                        PublicCameraState(CameraStateType.OPENING, null)
                    } else {
                        PublicCameraState(CameraStateType.PENDING_OPEN, null)
                    }
                }
                InternalCameraState.OPENING -> publicState = PublicCameraState(CameraStateType.OPENING, error)
                InternalCameraState.OPEN, InternalCameraState.CONFIGURED ->
                    publicState = PublicCameraState(CameraStateType.OPEN, error)
                InternalCameraState.CLOSING, InternalCameraState.RELEASING ->
                    publicState = PublicCameraState(CameraStateType.CLOSING, error)
                InternalCameraState.CLOSED, InternalCameraState.RELEASED ->
                    publicState = PublicCameraState(CameraStateType.CLOSED, error)
                else -> {
                    // An unmapped internal state goes to Errors.throwWithValue, and nothing is
                    // published.
                    Errors.throwWithValue(internalState, "Unknown internal camera state: ")
                    return
                }
            }
        }
        CameraLog.debug("CameraStateMachine", "New public camera state $publicState from $internalState and $error")
        // Objects.equals tolerates a null current value. Repeated equal states, such as OPEN
        // followed by CONFIGURED with no error, do not notify observers a second time.
        if (!Objects.equals((second as MutableLiveValue).getValue(), publicState)) {
            CameraLog.debug("CameraStateMachine", "Publishing new public camera state $publicState")
            (second as MutableLiveValue).setValue(publicState)
        }
    }

    /**
     * Records the current URI's timestamp under its source in the sparse map from storage, then
     * writes the whole map back as two parallel arrays in key order. A source already present
     * keeps a single entry holding the new timestamp. Example: {2: 100} plus a URI from source 5
     * at 300 stores uriSources [2, 5] and uriTimestamps [100, 300].
     */
    fun saveUriSources() {
        val runtime = (second as TriggerUriManager).runtime
        val storage = runtime.storage
        MeasurementRuntime.ensureInitialized(storage)
        val sources = storage.getUriSources()
        val uri = first as TriggerUri
        sources.put(uri.source, uri.timestamp)
        // ensureInitialized runs again before the second use, because storage is fetched afresh
        // from the runtime.
        val currentStorage = runtime.storage
        MeasurementRuntime.ensureInitialized(currentStorage)
        val sourceIds = IntArray(sources.size())
        val timestamps = LongArray(sources.size())
        for (index in 0 until sources.size()) {
            sourceIds[index] = sources.keyAt(index)
            timestamps[index] = sources.valueAt(index)
        }
        val bundle = Bundle()
        bundle.putIntArray("uriSources", sourceIds)
        bundle.putLongArray("uriTimestamps", timestamps)
        currentStorage.uriSourcesPref.put(bundle)
    }

    /**
     * Releases the Surface before the SurfaceTexture it was drawing into.
     */
    override fun onSuccess(value: Any?) {
        (first as Surface).release()
        (second as SurfaceTexture).release()
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are forwarded. Any other action is answered with
     * false at once and never sent.
     */
    override fun onKeyEvent(event: KeyEvent, reply: EventReply) {
        val action = event.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            reply.respond(false)
            return
        }
        // The combiner sees every down and up event, including those that produce no printable
        // character.
        val character = (second as CharacterCombiner).combine(event.unicodeChar)
        val wrapped = ReplyWrapper(reply, 16)
        val channel = (first as KeyEventChannel).channel
        val message = HashMap<String, Any?>()
        // The message carries the code point under the current modifiers, plainCodePoint computed
        // with meta state 0, and the combined character. The reply is wrapped twice before
        // sending.
        message["type"] = if (action == KeyEvent.ACTION_UP) "keyup" else "keydown"
        message["keymap"] = "android"
        message["flags"] = event.flags
        message["plainCodePoint"] = event.getUnicodeChar(0)
        message["codePoint"] = event.unicodeChar
        message["keyCode"] = event.keyCode
        message["scanCode"] = event.scanCode
        message["metaState"] = event.metaState
        message["character"] = character.toString()
        message["source"] = event.source
        message["deviceId"] = event.deviceId
        message["repeatCount"] = event.repeatCount
        channel.send(message, ReplyWrapper(wrapped, 17))
    }

    /**
     * Sets the handle's cancelled flag before cancelling its scheduled task with interruption, so
     * a run already underway can observe the flag. With no handle, only first is cleared.
     */
    fun removeMessages() {
        val handle = first as ChannelHandle?
        if (handle != null) {
            handle.cancelled.set(true)
            handle.scheduledTask!!.cancel(true)
        }
        first = null
    }

    /**
     * Drains the queue by polling, and the removed elements are discarded.
     */
    override fun clear() {
        while (poll() != null && !isEmpty()) {
        }
    }

    /**
     * When the task completes, whatever its outcome, the listener key in first is removed from the
     * source's listener map.
     */
    override fun onComplete(task: PendingTask?) {
        (second as FlowSource).listeners.remove(first as ListenerKey?)
    }

    /**
     * Forwards the event to the parent manager's lifecycle dispatcher first, always with
     * onlyRecursive set to true, so that callbacks registered as recursive on ancestors also hear
     * about this fragment. A manager without a parent skips that step.
     */
    fun dispatchActivityCreated(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchActivityCreated(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Builds a new EventScheduler on every call, fetching the store and the clock from their
     * providers each time.
     */
    override fun get(): Any? {
        val store = (first as StoreProvider).get() as EventStore
        val clock = (second as ClockProvider).get() as TimeSource
        return EventScheduler(store, clock)
    }

    /**
     * Pre-attach counterpart of dispatchActivityCreated: the parent's dispatcher hears first, with
     * onlyRecursive set to true.
     */
    fun dispatchPreAttached(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchPreAttached(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * The queue is empty when both ends refer to the same node. Because offer swaps the producer
     * end before linking, this can already be false while poll still has to wait for the link.
     */
    override fun isEmpty(): Boolean {
        return (second as AtomicReference<*>).get() === (first as AtomicReference<*>).get()
    }

    /**
     * Created counterpart of dispatchActivityCreated, with the same parent-first forwarding.
     */
    fun dispatchCreated(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchCreated(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Kind 16 treats any failure as impossible and rethrows it wrapped. Other kinds classify a
     * failed trigger URI registration and then retry soon, retry later with a doubling delay, or
     * drop the URI.
     */
    override fun onRegistrationFailure(throwable: Throwable) {
        when (kind) {
            16 -> throw IllegalStateException("Future should never fail. Did it get completed by GC?", throwable)
            else -> {
                val uri = first as TriggerUri?
                val manager = second as TriggerUriManager
                manager.assertWorker()
                manager.registrationInFlight = false
                val runtime = manager.runtime
                val config = runtime.config
                val logger = runtime.logger
                // With classification switched off, every failure takes the backoff path.
                val classify = config.isEnabled(null, MeasurementFlags.URI_RETRY_CLASSIFICATION)
                // 1: retriable, 2: retry later with backoff, 3: drop the URI
                var outcome = 2
                // Examples: an IllegalStateException, a message mentioning garbage collected, or a
                // ServiceUnavailableException gives 1. A SecurityException whose message does not
                // end in READ_DEVICE_CONFIG gives 3. A null message or anything else keeps 2.
                // backgroundRestricted is cleared here and set again only for a retriable message
                // containing Background.
                if (classify) {
                    val message = throwable.message
                    manager.backgroundRestricted = false
                    if (message != null) {
                        if (throwable !is IllegalStateException && !message.contains("garbage collected")
                            && throwable.javaClass.simpleName != "ServiceUnavailableException"
                        ) {
                            if (throwable is SecurityException && !message.endsWith("READ_DEVICE_CONFIG")) {
                                outcome = 3
                            }
                        } else {
                            if (message.contains("Background")) {
                                manager.backgroundRestricted = true
                            }
                            outcome = 1
                        }
                    }
                }
                // The decrement maps 1 to 0 for the retriable branch at the bottom, 2 to 1 for
                // backoff, and 3 to 2 for dropping.
                if (--outcome != 0) {
                    if (outcome != 1) {
                        MeasurementRuntime.ensureLoggerReady(logger)
                        logger.error.log(
                            "registerTriggerAsync failed. Dropping URI. App ID, Throwable",
                            MeasurementLogger.loggable(runtime.appIdentity().getAppId()),
                            throwable
                        )
                        // Dropping still records the URI's source timestamp, resets the delay and
                        // moves on to the next URI.
                        saveUriSources()
                        manager.retryDelaySeconds = 1
                        manager.processNextUri()
                    } else {
                        manager.pendingUris().add(uri)
                        // Once the delay has grown past MAX_RETRY_DELAY it restarts at 1 and no
                        // retry is scheduled this time. The URI waits in the pending list.
                        if (manager.retryDelaySeconds > (MeasurementFlags.MAX_RETRY_DELAY.get(null) as Int)) {
                            manager.retryDelaySeconds = 1
                            MeasurementRuntime.ensureLoggerReady(logger)
                            logger.warn.log(
                                "registerTriggerAsync failed. May try later. App ID, throwable",
                                MeasurementLogger.loggable(runtime.appIdentity().getAppId()),
                                MeasurementLogger.loggable(throwable.toString())
                            )
                        } else {
                            MeasurementRuntime.ensureLoggerReady(logger)
                            logger.warn.logDetailed(
                                "registerTriggerAsync failed. App ID, delay in seconds, throwable",
                                MeasurementLogger.loggable(runtime.appIdentity().getAppId()),
                                MeasurementLogger.loggable(manager.retryDelaySeconds.toString()),
                                MeasurementLogger.loggable(throwable.toString())
                            )
                            // Worked sequence: a delay of 1 schedules a retry after 1000 ms and
                            // becomes 2, then 2000 ms and 4, then 4000 ms and 8, doubling until it
                            // exceeds the maximum. The DelayedTask is created once and rescheduled
                            // after that.
                            if (manager.retryTask == null) {
                                manager.retryTask = DelayedTask(manager, runtime, 1)
                            }
                            manager.retryTask!!.schedule(manager.retryDelaySeconds * 1000L)
                            manager.retryDelaySeconds *= 2
                        }
                    }
                } else {
                    MeasurementRuntime.ensureLoggerReady(logger)
                    logger.warn.log(
                        "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable",
                        MeasurementLogger.loggable(runtime.appIdentity().getAppId()),
                        MeasurementLogger.loggable(throwable.toString())
                    )
                    // A retriable error resets the delay to 1 and requeues the URI without
                    // scheduling anything.
                    manager.retryDelaySeconds = 1
                    manager.pendingUris().add(uri)
                }
            }
        }
    }

    /**
     * Destroyed counterpart of dispatchActivityCreated. The parent is notified before this
     * manager's own listener list is examined.
     */
    fun dispatchDestroyed(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchDestroyed(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Detached counterpart of dispatchActivityCreated, with the same parent-first forwarding.
     */
    fun dispatchDetached(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchDetached(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Sets the parameter named by second to the given value and returns the same builder, so calls
     * can be chained.
     */
    override fun applyTo(value: ParamValue?): RequestBuilder {
        val builder = first as RequestBuilder
        builder.setParam(second as String?, value)
        return builder
    }

    /**
     * Paused counterpart of dispatchActivityCreated, with the same parent-first forwarding.
     */
    fun dispatchPaused(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchPaused(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Appends at the producer end. getAndSet swaps in the new node and returns the old tail, which
     * is then linked to it. Because getAndSet is atomic, several producers can append at once,
     * each getting a distinct predecessor. A null element goes to Errors.throwNull, and false is
     * returned.
     */
    override fun offer(element: Any?): Boolean {
        if (element != null) {
            val node = LinkedNode()
            node.value = element
            ((first as AtomicReference<LinkedNode?>).getAndSet(node) as LinkedNode).lazySet(node)
            return true
        }
        Errors.throwNull("Null is not a valid element")
        return false
    }

    /**
     * Drops the sink stored by setCallback, so this holder keeps no reference to it after
     * cancellation.
     */
    override fun onCancel() {
        first = null
    }

    /**
     * Attached counterpart of dispatchActivityCreated. The parent's dispatcher hears first, with
     * onlyRecursive set to true.
     */
    fun dispatchAttached(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchAttached(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Takes from the consumer end. The head node is an empty placeholder and the value lives in
     * its successor, which then becomes the new placeholder. Its value is cleared so the queue
     * does not keep an element it has already returned. Consumer moves use lazySet without
     * compare-and-set, so only one thread may poll at a time.
     */
    override fun poll(): Any? {
        val consumer = second as AtomicReference<LinkedNode?>
        val current = consumer.get() as LinkedNode
        val next = current.get()
        if (next != null) {
            val value = next.value
            next.value = null
            consumer.lazySet(next)
            return value
        }
        if (current !== (first as AtomicReference<*>).get()) {
            // A producer has swapped in a node but not linked it yet; wait for the link.
            var node = current.get()
            // The spin ends as soon as the producer's link to the new node becomes visible.
            while (node == null) {
                node = current.get()
            }
            val value = node.value
            node.value = null
            consumer.lazySet(node)
            return value
        }
        return null
    }

    /**
     * Pre-create counterpart of dispatchActivityCreated, with the same parent-first forwarding.
     */
    fun dispatchPreCreated(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchPreCreated(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Resumed counterpart of dispatchActivityCreated, with the same parent-first forwarding.
     */
    fun dispatchResumed(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchResumed(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Keeps the sink given on listen, and the arguments are ignored.
     */
    override fun setCallback(arguments: Any?, sink: EventEmitter?) {
        first = sink
    }

    /**
     * Without settings it logs a warning and returns an already completed task with a null result.
     * Otherwise the returned task completes when both submitting all reports and sending them on
     * the background executor finish. The session id in first is passed only when the request asks
     * for it, and null otherwise.
     */
    override fun sendReportsOnCrash(value: Any?): PendingTaskImpl? {
        val settings = value as AppSettings?
        val request = second as CrashSendRequest
        val controller = request.controller
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.")
            return TaskUtils.forResult(null)
        }
        val allReports = CrashController.submitAllReports(controller)
        val uploader = controller.reportUploader
        val executor = controller.executors.backgroundExecutor as WorkerExecutor
        return TaskUtils.whenAll(
            Arrays.asList<PendingTask>(
                allReports,
                uploader.sendReports(if (request.useSessionId) first as String? else null, executor)
            )
        )
    }

    /**
     * Kind 10 prints the bundle path, library path and function name, for example DartCallback(
     * bundle path: a, library path: b, function: c ). Other kinds use the default text.
     */
    override fun toString(): String {
        when (kind) {
            10 -> {
                val builder = StringBuilder("DartCallback( bundle path: ").append(first as String?)
                    .append(", library path: ")
                val information = second as FlutterCallbackInformation
                return StringJoin.finish(
                    builder.append(information.callbackLibraryPath).append(", function: "),
                    information.callbackName, " )"
                )
            }
            else -> return super.toString()
        }
    }

    /**
     * Save-state counterpart of dispatchActivityCreated. It passes the bundle through to the
     * parent unchanged.
     */
    fun dispatchSaveInstanceState(fragment: FragmentNode, state: Bundle?, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchSaveInstanceState(fragment, state, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Runs as a suspendable step. Label 0 is the first entry, which collects the source into a
     * ValueForwarder built from second and the element. Label 1 is the resumption after that
     * collect suspended. Any other label is an illegal resume.
     */
    override fun collectSuspending(element: EmittedValue?, continuation: Resumable?): Any? {
        val state: CollectContinuation
        // A continuation whose label has the sign bit set is a resume of this same call, so the
        // bit is cleared and the saved state is reused. Example: a label of Int.MIN_VALUE + 1
        // becomes 1.
        if (continuation is CollectContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            state = continuation
        } else {
            state = CollectContinuation(this, continuation)
        }
        val result = state.result
        val label = state.label
        val forwarder: ValueForwarder
        val abort: AbortFlowException
        if (label != 0) {
            if (label != 1) {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            forwarder = state.collector
            abort = try {
                ResultChecks.throwOnFailure(result)
                return Unit
            } catch (e: AbortFlowException) {
                e
            }
        } else {
            ResultChecks.throwOnFailure(result)
            val source = first as FlowSource
            forwarder = ValueForwarder(second as ValueSink, element)
            abort = try {
                // The forwarder and label 1 are saved before collect runs, so a resume finds them
                // even if collect suspends.
                state.collector = forwarder
                state.label = 1
                if (source.collect(forwarder, state) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            } catch (e: AbortFlowException) {
                e
            }
        }
        // Only an abort raised by this collector is swallowed.
        if (abort.owner !== forwarder) {
            throw abort
        }
        // After an abort owned by this forwarder, the call completes normally, but only if the
        // coroutine's job is still active.
        JobChecks.ensureActive(state.context)
        return Unit
    }

    /**
     * Started counterpart of dispatchActivityCreated, with the same parent-first forwarding.
     */
    fun dispatchStarted(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchStarted(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * Stopped counterpart of dispatchActivityCreated, with the same parent-first forwarding.
     */
    fun dispatchStopped(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchStopped(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * View-created counterpart of dispatchActivityCreated. The parent receives the same view.
     */
    fun dispatchViewCreated(fragment: FragmentNode, view: View, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchViewCreated(fragment, view, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    /**
     * View-destroyed counterpart of dispatchActivityCreated, with the same parent-first
     * forwarding.
     */
    fun dispatchViewDestroyed(fragment: FragmentNode, onlyRecursive: Boolean) {
        val parent = (first as FragmentRegistry).parent
        if (parent != null) {
            parent.getChildManager().lifecycleDispatcher.dispatchViewDestroyed(fragment, true)
        }
        val iterator = (second as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Errors.throwUnexpected()
        }
    }

    companion object {
        /**
         * The array order fixes the attribute indices: 0 is the indeterminate drawable and 1 the
         * progress drawable, as read in loadFromAttributes.
         */
        @JvmField
        val PROGRESS_ATTRS = intArrayOf(android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable)

        @JvmField
        val SUCCESS = OperationSuccess()

        /**
         * Shared in-progress state that every operation tracker starts from.
         */
        @JvmField
        val IN_PROGRESS = OperationInProgress()

        /**
         * Builds the editing state map with keys matching the parameter names. The selection and
         * composing bounds are passed through unchanged.
         */
        @JvmStatic
        fun createEditingState(
            text: String?,
            selectionBase: Int,
            selectionExtent: Int,
            composingBase: Int,
            composingExtent: Int
        ): HashMap<String, Any?> {
            val state = HashMap<String, Any?>()
            state["text"] = text
            state["selectionBase"] = selectionBase
            state["selectionExtent"] = selectionExtent
            state["composingBase"] = composingBase
            state["composingExtent"] = composingExtent
            return state
        }
    }
}
