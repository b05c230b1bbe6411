/*
 * The channels to the Dart side, over the engine's messenger (MessageBus): the scanner's event
 * stream, key events and their replies, and the text input method channel.
 */
package unnamed

import android.graphics.Typeface
import android.view.KeyCharacterMap
import androidx.core.provider.FontsContractCompat
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** Where a stream's events go; the listener hands it in. */
fun interface EventEmitter {
    fun success(event: Any?)
}

/**
 * A named event channel. The Dart side sends "listen" to hear the stream, whose events then reach
 * it through that send's answer, and any other message to cancel it.
 */
class ChannelHandle(private val messenger: MessageBus, private val name: String) {
    @JvmField
    val cancelled = AtomicBoolean()

    @JvmField
    var scheduledTask: ScheduledFuture<*>? = null

    fun setStreamHandler(handler: EventStreamHandler) {
        messenger.setMessageHandler(name) { message, reply ->
            if (message == "listen") handler.setCallback(null, EventEmitter { reply(it) }) else handler.onCancel()
        }
    }
}

/** Kind 3 hands the values to the sink kept in the holder's first, if there is one. */
class PostedTask(private val holder: TaggedHolder, private val values: Any?, kind: Int) : Runnable {
    override fun run() {
        (holder.first as EventEmitter?)?.success(values)
    }
}

class TimerOwner

/** The channel that key events go to, and whose answers say whether the Dart side handled them. */
class KeyEventChannel(messenger: MessageBus) {
    @JvmField
    val channel = MessageChannel(messenger, "flutter/keyevent")
}

class MessageChannel(private val messenger: MessageBus, private val name: String) {
    fun send(message: Any?, reply: ReplyWrapper) {
        messenger.send(name, message) { reply.reply(it) }
    }
}

/**
 * Gives the character that a key event types. A dead key's accent is kept and combined with the
 * next character; when the two do not combine, that character comes alone.
 */
class CharacterCombiner {
    private var accent = 0

    fun combine(codePoint: Int): Char? {
        if (codePoint == 0) {
            return null
        }
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            accent = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            return null
        }
        val combined = if (accent != 0) KeyCharacterMap.getDeadChar(accent, codePoint) else 0
        accent = 0
        return (if (combined != 0) combined else codePoint).toChar()
    }
}

/**
 * Kind 17 reads the other side's answer, a map whose "handled" is true when it handled the event,
 * and passes that flag to the wrapper in target; kind 16 answers the EventReply in target with it.
 */
class ReplyWrapper(private val target: Any?, private val kind: Int) {
    fun reply(answer: Any?) {
        if (kind == 16) {
            (target as EventReply).respond(answer as Boolean)
        } else {
            (target as ReplyWrapper).reply((answer as Map<*, *>?)?.get("handled") == true)
        }
    }
}

/** The answer awaited for an event, and the event's payload while it waits. */
open class EventReply {
    @JvmField
    var awaiting = true

    @JvmField
    var payload: Any? = null

    @JvmField
    var handled = false

    open fun respond(handled: Boolean) {
        this.handled = handled
        awaiting = false
    }
}

fun interface InputTarget {
    fun submit(text: String?)
}

/**
 * A method channel on the executor's messenger: calls sent to its name are decoded with the codec
 * and handed to the handler.
 */
class MethodChannelRef(
    private val executor: DartExecutorRef?,
    private val name: String,
    private val codec: JsonCallCodec,
    taskQueue: Any?
) {
    fun setMethodCallHandler(handler: CallbackAdapter) {
        executor!!.messenger.setMessageHandler(name) { message, reply ->
            handler.onMethodCall(codec.decodeMethodCall(message), reply)
        }
    }
}

/** Method calls as JSON text: {"method": name, "args": arguments}. */
class JsonCallCodec private constructor() {
    fun decodeMethodCall(message: Any?): JSONObject = JSONObject(message as String)

    companion object {
        @JvmField
        val INSTANCE = JsonCallCodec()
    }
}

/**
 * Hands calls on to target. Kind 1 handles the calls of a text input channel: its holder serves
 * no text input method, so each call is answered as not implemented, an empty answer. As a font
 * callback it passes the typeface or the failure reason to the FontRequestCallback in target.
 */
class CallbackAdapter(private val target: Any?, kind: Int) {
    fun onMethodCall(call: JSONObject, reply: (Any?) -> Unit) {
        reply(null)
    }

    fun onTypefaceRetrieved(typeface: Typeface) {
        (target as FontsContractCompat.FontRequestCallback).onTypefaceRetrieved(typeface)
    }

    fun onTypefaceRequestFailed(reason: Int) {
        (target as FontsContractCompat.FontRequestCallback).onTypefaceRequestFailed(reason)
    }
}
