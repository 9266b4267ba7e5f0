/*
 * A reply counts as successful for codes 200 through 299 inclusive; for example, 204 passes and
 * 503 fails.
 */
package ie.welvitec.welvitec_android.util.extensions

import ie.welvitec.welvitec_android.model.net.ResponseServerModel

fun ResponseServerModel<*>.isSuccessfulResponse(): Boolean = code in 200..299
