/*
 * Payload of the site-key reply: the key string that Gson maps from the JSON.
 */
package ie.welvitec.welvitec_android.data.api.response

data class CaptchaSiteKeyResponse(val siteKey: String)
