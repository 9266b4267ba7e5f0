/*
 * Server error that carries the reply code; its message is the developer message, or the user
 * message when that is null.
 */
package ie.welvitec.welvitec_android.model

data class WelviTecServerException(
    val code: Int,
    val userMessage: String?,
    val developerMessage: String?
) : Exception(developerMessage ?: userMessage)
