/*
 * Server reply envelope: a status code, optional messages and an optional typed data payload.
 */
package ie.welvitec.welvitec_android.model.net

data class ResponseServerModel<T>(
    val code: Int,
    val userMessage: String? = null,
    val developerMessage: String? = null,
    val data: T? = null
)
