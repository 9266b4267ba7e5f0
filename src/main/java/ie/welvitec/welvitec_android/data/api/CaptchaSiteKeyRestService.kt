/*
 * Retrofit interface that fetches the captcha site key from the relative path captcha/site-key,
 * resolved against the builder's base URL, wrapped in ResponseServerModel.
 */
package ie.welvitec.welvitec_android.data.api

import ie.welvitec.welvitec_android.data.api.response.CaptchaSiteKeyResponse
import ie.welvitec.welvitec_android.model.net.ResponseServerModel
import retrofit2.http.GET

interface CaptchaSiteKeyRestService {
    @GET("captcha/site-key")
    suspend fun getCaptchaSiteKey(): ResponseServerModel<CaptchaSiteKeyResponse>
}
