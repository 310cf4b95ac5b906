/*
 * Plays Dart's side in tests. call sends a method call over the messenger and records each reply
 * in arrival order, and received collects what a plugin sends on a channel. A reply that comes
 * later still lands in replies after call has returned null.
 */
package io.zentaza

import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel

/** Dart's side of the stand-in engine in tests: the replies to its calls, and what each channel sent. */
class Dart(val messenger: DartMessenger = DartMessenger()) {
    /**
     * An error keeps only its message; the code and details are dropped.
     */
    data class Reply(val kind: String, val value: Any? = null)

    val replies = mutableListOf<Reply>()
    private val received = mutableMapOf<String, MutableList<Any?>>()

    /** Returns the reply if it came before the call returned. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply? {
        val before = replies.size
        messenger.call(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) {
                replies.add(Reply("success", result))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replies.add(Reply("error", errorMessage))
            }

            override fun notImplemented() {
                replies.add(Reply("notImplemented"))
            }
        })
        return replies.getOrNull(before)
    }

    /**
     * A listener is registered only on the first request for a channel, and later requests return
     * the same list, so clearing it resets what tests see.
     */
    fun received(channel: String): MutableList<Any?> = received.getOrPut(channel) {
        mutableListOf<Any?>().also { list -> messenger.listen(channel) { list.add(it) } }
    }
}
