/*
 * Outcome type: either Success holding a value, or Failure holding an exception.
 */
package ie.welvitec.welvitec_android.util

sealed class Result<out T> {
    data class Success<out T>(val value: T) : Result<T>()
    data class Failure(val exception: Exception) : Result<Nothing>()
}
