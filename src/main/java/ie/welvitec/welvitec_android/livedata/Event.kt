/*
 * Wraps a value so that getContentIfNotHandled hands it out once and then returns null; toEvent
 * wraps any value.
 */
package ie.welvitec.welvitec_android.livedata

class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}

fun <T> T.toEvent() = Event(this)
