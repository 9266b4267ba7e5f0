/*
 * Supplies the captcha site key, serving the copy cached in shared preferences while it is no more
 * than a day old and otherwise fetching a new one from the REST service on the IO dispatcher. A
 * successful fetch stores the key with the current time, and later calls compare that time against
 * the one-day limit. If the fetch fails, any cached key is still returned, however old. A failure
 * carrying the server's code and messages is returned only when nothing is cached.
 */
package ie.welvitec.welvitec_android.data.repository

import ie.welvitec.welvitec_android.data.api.CaptchaSiteKeyRestService
import ie.welvitec.welvitec_android.data.api.response.CaptchaSiteKeyResponse
import ie.welvitec.welvitec_android.model.WelviTecServerException
import ie.welvitec.welvitec_android.model.net.ResponseServerModel
import ie.welvitec.welvitec_android.util.Result
import ie.welvitec.welvitec_android.util.SharedPreferenceManager
import ie.welvitec.welvitec_android.util.TimeProvider
import ie.welvitec.welvitec_android.util.extensions.isSuccessfulResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class CaptchaRepository(
    private val captchaSiteKeyRestService: CaptchaSiteKeyRestService,
    private val sharedPreferences: SharedPreferenceManager,
    private val ioDispatcher: CoroutineDispatcher
) {

    private companion object {
        /**
         * 86,400,000 ms, the longest age at which a cached key is still treated as fresh.
         */
        const val ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L
    }

    var captchaToken: String? = null

    suspend fun getCaptchaSiteKey(): Result<String> {
        return withContext(ioDispatcher) {
            // Get cached values
            val captchaSiteKey = sharedPreferences.captchaSiteKey
            val lastSavedTimestamp = sharedPreferences.captchaSiteKeyTimestamp

            // An empty cached key always forces a fetch, even when its timestamp is recent.
            if (captchaSiteKey.isNotEmpty() && !isExpired(lastSavedTimestamp)) {
                return@withContext Result.Success(captchaSiteKey)
            }

            // Execute network request as cache is expired/empty
            val responseServerModel: ResponseServerModel<*> = captchaSiteKeyRestService.getCaptchaSiteKey()
            return@withContext if (responseServerModel.isSuccessfulResponse()) {
                val data = responseServerModel.data as CaptchaSiteKeyResponse
                // Storing the key with a new timestamp restarts the one-day window, so calls made
                // during the next day are served from the cache.
                saveSiteKey(data.siteKey)
                Result.Success(data.siteKey)
            }
            else {
                // Return cached value despite being expired, otherwise return failure
                if (captchaSiteKey.isNotEmpty()) {
                    Result.Success(captchaSiteKey)
                }
                else {
                    Result.Failure(
                        WelviTecServerException(
                            responseServerModel.code,
                            responseServerModel.userMessage,
                            responseServerModel.developerMessage
                        )
                    )
                }
            }
        }
    }

    private fun isExpired(lastUpdateTimestamp: Long): Boolean {
        val nowTimestamp = TimeProvider.currentTimeMillis
        // The comparison is strictly greater, so a key saved at 1,000 is still fresh at 86,401,000
        // and expired at 86,401,001. A timestamp later than now gives a negative difference and
        // counts as fresh.
        return nowTimestamp - lastUpdateTimestamp > ONE_DAY_IN_MILLIS
    }

    private fun saveSiteKey(siteKey: String) {
        sharedPreferences.saveCaptchaSiteKey(siteKey)
        // This uses the same TimeProvider clock that isExpired reads.
        sharedPreferences.saveCaptchaSiteKeyTimestamp(TimeProvider.currentTimeMillis)
    }
}
