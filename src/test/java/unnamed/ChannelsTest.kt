/*
 * Drives TaggedHolder through its Flutter channel roles from the Dart side, using a MessageBus on
 * which sends and replies run synchronously. Delivery to the main thread is checked by idling the
 * Robolectric main looper. Key events are checked by registering a "flutter/keyevent" handler that
 * records each message and chooses the reply. The tests also cover listen/cancel on the scanner
 * event stream, dead-key combining, text-input handler registration, callback text, cancelling a
 * scheduled task and the order of steps in reset.
 */
package unnamed

import android.content.res.AssetManager
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * The scanner test sends "listen" and "cancel" to this channel as the Dart side would.
     */
    private val scanner = "dev.steenbakker.mobile_scanner/scanner/event"

    @Test
    fun scannerEventsReachTheListenerUntilCancel() {
        val bus = MessageBus()
        val holder = TaggedHolder(bus)
        val events = ArrayList<Any?>()
        // "listen" must come before the post so the holder has a sink to deliver to; each
        // delivered event lands in events through the reply lambda.
        bus.send(scanner, "listen") { events.add(it) }
        holder.postToMainThread(mapOf("code" to "1"))
        // postToMainThread only queues the event, so nothing arrives until the main looper is
        // idled.
        assertTrue(events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("code" to "1")), events)
        bus.send(scanner, "cancel") { }
        // Cancelling clears holder.first, so the event posted next finds no listener and the list
        // keeps its single entry.
        assertNull(holder.first)
        holder.postToMainThread(mapOf("code" to "2"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.size)
    }

    /**
     * Overriding getUnicodeChar lets a test choose the exact code point, including one carrying
     * the COMBINING_ACCENT flag, which a plain KEYCODE_A event would not give.
     */
    private class TypedKey(action: Int, private val codePoint: Int) : KeyEvent(action, KEYCODE_A) {
        override fun getUnicodeChar(): Int = codePoint
    }

    @Test
    fun keyEventsGoToTheDartSideAndItsAnswerComesBack() {
        val bus = MessageBus()
        val sent = ArrayList<Map<*, *>>()
        bus.setMessageHandler("flutter/keyevent") { message, reply ->
            sent.add(message as Map<*, *>)
            // Only keydown is answered as handled, so down.handled is true and up.handled is
            // false; the reply runs synchronously, so neither reply is still awaiting.
            reply(mapOf("handled" to (message["type"] == "keydown")))
        }
        val holder = TaggedHolder(KeyEventChannel(bus))
        val down = EventReply()
        holder.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), down)
        assertTrue(down.handled)
        assertFalse(down.awaiting)
        val message = sent[0]
        assertEquals(listOf("keydown", "android", KeyEvent.KEYCODE_A, "a", 0),
            listOf(message["type"], message["keymap"], message["keyCode"], message["character"], message["repeatCount"]))
        val up = EventReply()
        holder.onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A), up)
        assertEquals("keyup", sent[1]["type"])
        assertFalse(up.handled)
        assertFalse(up.awaiting)

        val multiple = EventReply()
        // ACTION_MULTIPLE with repeat count 2 is never sent to the handler: sent stays at two
        // messages and the reply is neither handled nor awaiting.
        holder.onKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2), multiple)
        assertFalse(multiple.handled)
        assertFalse(multiple.awaiting)
        assertEquals(2, sent.size)
    }

    @Test
    fun deadKeyCombinesWithTheNextLetter() {
        val bus = MessageBus()
        val sent = ArrayList<Map<*, *>>()
        bus.setMessageHandler("flutter/keyevent") { message, reply -> sent.add(message as Map<*, *>); reply(null) }
        val holder = TaggedHolder(KeyEventChannel(bus))
        // The accent press is sent with the character "null", the next 'e' combines with it into
        // "è", and the third 'e' stays plain because the accent is used only once.
        holder.onKeyEvent(TypedKey(KeyEvent.ACTION_DOWN, KeyCharacterMap.COMBINING_ACCENT or '`'.code), EventReply())
        holder.onKeyEvent(TypedKey(KeyEvent.ACTION_DOWN, 'e'.code), EventReply())
        holder.onKeyEvent(TypedKey(KeyEvent.ACTION_DOWN, 'e'.code), EventReply())
        assertEquals(listOf("null", "è", "e"), sent.map { it["character"] })
    }

    @Test
    fun textInputCallsReachTheHolderChannel() {
        val executor = MessageBus()
        val call = """{"method": "TextInput.show", "args": null}"""
        val answers = ArrayList<Any?>()
        // No handler is registered yet, so this send gets no answer and "before" is never added.
        executor.send("flutter/textinput", call) { answers.add("before") }
        // Building the holder registers its handler on the executor's messenger, so the next send
        // is answered with null.
        TaggedHolder(DartExecutorRef(executor))
        executor.send("flutter/textinput", call) { answers.add(it) }
        assertEquals(listOf(null), answers)
        assertEquals(mapOf("text" to "t", "selectionBase" to 1, "selectionExtent" to 2, "composingBase" to 3, "composingExtent" to 4),
            TaggedHolder.createEditingState("t", 1, 2, 3, 4))
    }

    @Test
    fun dartCallbackTextNamesBundleLibraryAndFunction() {
        val callback = TaggedHolder(null as AssetManager?, "a", FlutterCallbackInformation("b", "c"))
        assertEquals("DartCallback( bundle path: a, library path: b, function: c )", callback.toString())
        // A holder built with 18 keeps Object's default toString of class name and hash.
        assertTrue(TaggedHolder(18).toString().startsWith("unnamed.TaggedHolder@"))
    }

    @Test
    fun removeMessagesCancelsTheScheduledTask() {
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val started = CountDownLatch(1)
        val interrupted = CountDownLatch(1)
        val handle = ChannelHandle(MessageBus(), "timer")
        // The interrupted latch counts down only on InterruptedException, so awaiting it proves
        // the cancel interrupted the running task rather than only marking it cancelled.
        handle.scheduledTask = scheduler.schedule({
            started.countDown()
            try {
                Thread.sleep(10_000)
            } catch (e: InterruptedException) {
                interrupted.countDown()
            }
        }, 0, TimeUnit.MILLISECONDS)
        val holder = TaggedHolder(TimerOwner())
        holder.first = handle
        // Waiting for start makes removeMessages cancel a running task, not one still queued.
        started.await()
        holder.removeMessages()
        assertTrue(handle.cancelled.get())
        assertTrue(interrupted.await(5, TimeUnit.SECONDS))
        assertNull(holder.first)
        // A second call, with first already null, must not throw.
        holder.removeMessages()
        assertNull(holder.first)
        scheduler.shutdown()
    }

    @Test
    fun resetClearsTheReplyBeforeTheTargetGetsText() {
        val reply = EventReply()
        reply.payload = "event"
        var seen: List<Any?> = emptyList()
        // The target records the reply's state at the moment it is called, which shows reset
        // clears awaiting and payload before it hands over the text.
        TaggedHolder(reply, InputTarget { seen = listOf(reply.awaiting, reply.payload, it) }, 0).reset("text")
        assertEquals(listOf(false, null, "text"), seen)
    }
}
