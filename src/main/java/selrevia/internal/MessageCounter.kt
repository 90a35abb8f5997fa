/*
 * Keeps an in-memory count for each in-app message, stored under a prefixed form of its id; the
 * counts last only as long as this instance.
 */
package selrevia.internal

import selrevia.internal.inappmessaging.model.message.InAppMessage

class MessageCounter {
    private val countsByMessage = mutableMapOf<String, Int>()

    // Counts are keyed by the message's id.
    private fun messageKey(message: InAppMessage): String {
        return "SVC_" + message.id
    }

    fun getCount(message: InAppMessage): Int? {
        return countsByMessage[messageKey(message)]
    }

    fun setCount(message: InAppMessage, count: Int) {
        countsByMessage[messageKey(message)] = count
    }

    fun increment(message: InAppMessage) {
        // A message with no stored count starts from 0, so its first increment stores 1.
        val count = if (getCount(message) != null) getCount(message) else 0
        setCount(message, count!! + 1)
    }
}
