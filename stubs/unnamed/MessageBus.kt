/*
 * Stand-in for the Flutter engine's messenger, a host that is not rebuilt here. A channel name
 * leads to the handler registered for it, and a send reaches that handler with a way to answer;
 * a send to a channel that nobody handles gets no answer. Callers play the Dart side through it.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: (Any?) -> Unit)
}

open class MessageBus {
    private val handlers = ConcurrentHashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler) {
        handlers[channel] = handler
    }

    fun send(channel: String, message: Any?, reply: (Any?) -> Unit) {
        handlers[channel]?.onMessage(message, reply)
    }
}

/** The app's side of the Dart executor, and the messenger that its channels are registered on. */
class DartExecutorRef(@JvmField val messenger: MessageBus)
