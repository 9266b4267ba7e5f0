/*
 * Exposes the current wall-clock time in milliseconds, read fresh on each access.
 */
package ie.welvitec.welvitec_android.util

object TimeProvider {
    val currentTimeMillis: Long
        get() = System.currentTimeMillis()
}
