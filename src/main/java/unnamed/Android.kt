/*
 * State of the kinds that work on Android objects: fragment registries, the camera registry and
 * its states, the persisted installation record, the seek bar's styled attributes and the text
 * field's watcher and editable factory.
 */
package unnamed

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

/** The fragments of one host, under a parent fragment unless it is the root. */
class FragmentRegistry(@JvmField val parent: FragmentNode?) {
    @JvmField
    val lifecycleDispatcher = TaggedHolder(this)
}

/** A fragment, held by the registry it was added to. */
class FragmentNode(private val registry: FragmentRegistry) {
    fun getChildManager(): FragmentRegistry = registry
}

/** The cameras' internal states, read under lock. */
class CameraRegistry {
    @JvmField
    val lock = Any()

    @JvmField
    val cameraStates = HashMap<Any?, CameraRegistration>()
}

class CameraRegistration(@JvmField var state: InternalCameraState)

enum class InternalCameraState { PENDING_OPEN, OPENING, OPEN, CONFIGURED, CLOSING, CLOSED, RELEASING, RELEASED }

enum class CameraStateType { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

data class PublicCameraState(val type: CameraStateType, val error: CameraStateError?)

data class CameraStateError(val code: Int)

/** An app whose installation is persisted under its persistence key until it is deleted. */
class AppInstance(context: Context, private val persistenceKey: String) {
    @JvmField
    val applicationContext: Context = context.applicationContext

    @Volatile
    @JvmField
    var deleted = false

    fun checkNotDeleted() {
        check(!deleted) { "AppInstance was deleted" }
    }

    fun getPersistenceKey(): String = persistenceKey
}

enum class RegistrationStatus { ATTEMPT_MIGRATION, NOT_GENERATED, UNREGISTERED, REGISTERED, REGISTER_ERROR }

data class InstallationEntry(
    val fid: String?,
    val registrationStatus: RegistrationStatus,
    val authToken: String?,
    val refreshToken: String?,
    val tokenCreationEpochInSecs: Long,
    val expiresInSecs: Long,
    val fisError: String?
) {
    companion object {
        /** No required part set yet. */
        const val DEFAULT_FLAGS: Byte = 0
    }
}

/**
 * setFlags records the required parts set so far: bit 1 for expiresInSecs, bit 2 for
 * tokenCreationEpochInSecs. build refuses an entry without both, or without a status.
 */
class InstallationEntryBuilder {
    @JvmField
    var fid: String? = null
    private var registrationStatus: RegistrationStatus? = null
    @JvmField
    var authToken: String? = null
    @JvmField
    var refreshToken: String? = null
    @JvmField
    var tokenCreationEpochInSecs = 0L
    @JvmField
    var expiresInSecs = 0L
    @JvmField
    var fisError: String? = null
    @JvmField
    var setFlags = InstallationEntry.DEFAULT_FLAGS

    fun setRegistrationStatus(status: RegistrationStatus) {
        registrationStatus = status
    }

    fun build(): InstallationEntry {
        val status = registrationStatus
        if (status == null || setFlags.toInt() != 3) {
            throw IllegalStateException("Missing required properties: status set ${status != null}, flags $setFlags")
        }
        return InstallationEntry(
            fid, status, authToken, refreshToken, tokenCreationEpochInSecs, expiresInSecs, fisError
        )
    }
}

/** The styled attributes of a view, over the platform's TypedArray. */
class StyledAttributes private constructor(private val array: TypedArray) {
    fun getDrawable(index: Int): Drawable? = array.getDrawable(index)

    fun recycle() {
        array.recycle()
    }

    companion object {
        @JvmStatic
        fun obtain(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): StyledAttributes =
            StyledAttributes(context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
    }
}

/** Watches a text field's changes. */
class TextChangeWatcher(text: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}

/** The editable factory that every text field set up by TaggedHolder shares. */
class WatcherEditableFactory : Editable.Factory() {
    companion object {
        @JvmField
        val LOCK = Any()

        @Volatile
        @JvmField
        var instance: WatcherEditableFactory? = null

        @JvmField
        var watcherClass: Class<*>? = null
    }
}
