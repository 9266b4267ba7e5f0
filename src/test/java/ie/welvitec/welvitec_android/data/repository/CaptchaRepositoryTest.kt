/*
 * Checks the repository's site-key caching under Robolectric, using real preferences and a service
 * fake that counts calls. A saved key younger than a day is returned without a fetch. An empty or
 * day-old key is fetched, returned and saved with its time. When the reply fails, a stale key is
 * still returned; with no key at all, the failure carries the server's code.
 */
package ie.welvitec.welvitec_android.data.repository

import ie.welvitec.welvitec_android.data.api.CaptchaSiteKeyRestService
import ie.welvitec.welvitec_android.data.api.response.CaptchaSiteKeyResponse
import ie.welvitec.welvitec_android.model.WelviTecServerException
import ie.welvitec.welvitec_android.model.net.ResponseServerModel
import ie.welvitec.welvitec_android.util.Result
import ie.welvitec.welvitec_android.util.SharedPreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Returns whatever reply is set and counts each call. response is mutable so a test can switch
 * replies midway, and the view model test reuses this fake.
 */
class FakeCaptchaSiteKeyRestService(var response: ResponseServerModel<CaptchaSiteKeyResponse>) : CaptchaSiteKeyRestService {
    var fetches = 0

    override suspend fun getCaptchaSiteKey() = response.also { fetches++ }
}

@RunWith(RobolectricTestRunner::class)
class CaptchaRepositoryTest {

    private val preferences = SharedPreferenceManager(RuntimeEnvironment.getApplication())
    private val service = FakeCaptchaSiteKeyRestService(ResponseServerModel(200, data = CaptchaSiteKeyResponse("new")))
    /**
     * Unconfined starts the dispatched work at once in the test's own thread instead of on a pool.
     */
    private val repository = CaptchaRepository(service, preferences, Dispatchers.Unconfined)
    private val now = System.currentTimeMillis()
    /**
     * One day plus one second before now: 86,400,000 + 1,000 ms, just past the one-day limit.
     */
    private val dayAgo = now - 24 * 60 * 60 * 1000L - 1000

    private fun cache(key: String, timestamp: Long) {
        preferences.saveCaptchaSiteKey(key)
        preferences.saveCaptchaSiteKeyTimestamp(timestamp)
    }

    @Test
    fun `a key is kept for a day, then fetched and saved with its time`() = runBlocking {
        cache("cached", now - 1000)
        assertEquals(Result.Success("cached"), repository.getCaptchaSiteKey())
        assertEquals(0, service.fetches)
        // An empty key, even one stamped now, and a day-old key both force a fetch, which gives
        // two fetches in all.
        for ((key, timestamp) in listOf("" to now, "old" to dayAgo)) {
            cache(key, timestamp)
            assertEquals(Result.Success("new"), repository.getCaptchaSiteKey())
            assertEquals("new", preferences.captchaSiteKey)
            assertTrue(preferences.captchaSiteKeyTimestamp >= now)
        }
        assertEquals(2, service.fetches)
    }

    @Test
    fun `a failed answer gives back a stale key, or the server's error when there is none`() = runBlocking {
        service.response = ResponseServerModel(503)
        cache("old", dayAgo)
        assertEquals(Result.Success("old"), repository.getCaptchaSiteKey())
        // With the key empty and no fallback, the failed 503 reply surfaces as a
        // WelviTecServerException.
        cache("", 0)
        val failure = repository.getCaptchaSiteKey() as Result.Failure
        assertEquals(503, (failure.exception as WelviTecServerException).code)
    }
}
