/*
 * Drives the phone-number view model and activity under Robolectric, with real preferences and the
 * counting site-key fake. The view model tests cover the set-up values, validation of typed
 * numbers, which one-shot event a full number or a done click posts, and how the captcha check
 * handles a missing key, an overlapping call and a retry. The activity test walks the screen from
 * typed text to a finished activity with RESULT_OK.
 */
package ie.welvitec.welvitec_android.features.login.view

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.hcaptcha.sdk.HCaptcha
import com.hcaptcha.sdk.HCaptchaError
import com.hcaptcha.sdk.HCaptchaException
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.data.api.response.CaptchaSiteKeyResponse
import ie.welvitec.welvitec_android.data.repository.CaptchaRepository
import ie.welvitec.welvitec_android.data.repository.FakeCaptchaSiteKeyRestService
import ie.welvitec.welvitec_android.features.login.domain.analytics.StartLoginTrackingEvent
import ie.welvitec.welvitec_android.features.login.domain.usecases.GetCaptchaSiteKeyUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.GetCurrentLocaleUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.SaveCaptchaTokenUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.ShouldUserNotBeRememberedUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.TermsConditionUseCase
import ie.welvitec.welvitec_android.model.AppConfig
import ie.welvitec.welvitec_android.model.AppSettings
import ie.welvitec.welvitec_android.model.PhoneNumberConfig
import ie.welvitec.welvitec_android.model.net.ResponseServerModel
import ie.welvitec.welvitec_android.util.SharedPreferenceManager
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UserPhoneNumberViewModelTest {

    private val context = RuntimeEnvironment.getApplication()
    private val preferences = SharedPreferenceManager(context)
    /**
     * A 500 reply means no site key can be fetched until a test sets a new response.
     */
    private val service = FakeCaptchaSiteKeyRestService(ResponseServerModel(500))
    private val repository = CaptchaRepository(service, preferences, Dispatchers.Unconfined)

    /**
     * The defaults give prefix "+353" and length 13. A null config leaves AppSettings with no
     * AppConfig.
     */
    private fun viewModel(config: PhoneNumberConfig? = PhoneNumberConfig("+353", 13), captcha: Boolean = true) =
        UserPhoneNumberViewModel(
            StartLoginTrackingEvent(), TermsConditionUseCase(context), preferences,
            ShouldUserNotBeRememberedUseCase(preferences), GetCaptchaSiteKeyUseCase(repository),
            SaveCaptchaTokenUseCase(repository), GetCurrentLocaleUseCase(),
            AppSettings(config?.let { AppConfig(it) }, captcha)
        )

    /**
     * Simulates the whole number arriving as one insertion: start 0, nothing replaced, and count
     * equal to its length.
     */
    private fun UserPhoneNumberViewModel.type(number: String) = onPhoneNumberTextChanged(number, 0, 0, number.length)

    /**
     * Consumes both one-shot events and names the ones found: "captcha", "sms", both joined, or
     * empty. A second call gives an empty string unless a new event was posted in between.
     */
    private fun UserPhoneNumberViewModel.movedOn() =
        (if (requestCaptchaVerification.value?.getContentIfNotHandled() != null) "captcha" else "") +
            (if (navigateToSmsAcquisitionScreen.value?.getContentIfNotHandled() != null) "sms" else "")

    @Test
    fun `set-up shows the terms, the checkbox until the user is remembered, and the prefix`() {
        val configured = viewModel()
        // take(13) is exactly "By continuing". The checkbox shows, the button starts disabled and
        // the number starts with the prefix.
        assertEquals(listOf("By continuing", true, false, "+353"), with(configured) {
            listOf(termMessage.value?.take(13).toString(), displayRememberMeCheckbox.value, isConfirmPhoneButtonEnabled.value, phoneNumber.value)
        })
        // Saving true through one view model makes the next one hide the checkbox. With no config,
        // that view model has no terms text and starts the number at "+".
        configured.saveFunctionalDataSelection(true)
        assertEquals(listOf(null, false, "+"), with(viewModel(config = null)) {
            listOf(termMessage.value, displayRememberMeCheckbox.value, phoneNumber.value)
        })
    }

    @Test
    fun `typed numbers are checked for format, country code and length`() {
        val viewModel = viewModel()
        val wrongFormat = R.string.Wrong_number_format_Please_enter_correct_number
        // One view model takes each entry in turn, and each pair is the expected error resource
        // and button state. For example, "+353 12a" gives the format error and a disabled button,
        // while "+3531234" gives no error and an enabled button.
        for ((number, result) in listOf(
            "+3531234" to listOf(null, true), "+353 12a" to listOf(wrongFormat, false),
            "+0353123" to listOf(R.string.Invalid_country_code, false), "+353 123-456-7890" to listOf(wrongFormat, false),
            "+353123" to listOf(null, false)
        )) {
            viewModel.type(number)
            assertEquals(number, result, listOf(viewModel.errorMessage.value, viewModel.isConfirmPhoneButtonEnabled.value))
        }
    }

    @Test
    fun `a full number or done moves on to the captcha when enabled, else to the SMS step`() {
        for ((captcha, way) in listOf(true to "captcha", false to "sms")) {
            val viewModel = viewModel(captcha = captcha)
            // Thirteen characters matches the configured length, so typing alone moves on. The
            // done click then posts a fresh event that leads the same way.
            viewModel.type("+353123456789")
            assertEquals(way, viewModel.movedOn())
            viewModel.onDoneClick()
            assertEquals(way, viewModel.movedOn())
        }
    }

    @Test
    fun `the captcha check goes on without a site key, runs once at a time, and can be retried`() {
        val viewModel = viewModel()
        val client = HCaptcha.getClient(context).addOnSuccessListener(viewModel::onCaptchaSuccess)
        // With the service failing and no cached key, the check still ends at the SMS step.
        viewModel.verifyWithCaptcha(client)
        assertEquals("sms", viewModel.movedOn())

        service.response = ResponseServerModel(200, data = CaptchaSiteKeyResponse("key"))
        // A client with no listeners never reports back, so this check stays open. The next call
        // with the listening client then does nothing, and no token is expected.
        viewModel.verifyWithCaptcha(HCaptcha.getClient(context))
        viewModel.verifyWithCaptcha(client)
        assertNull(repository.captchaToken)
        // Closing the challenge ends the open check and re-enables the confirm button, so the
        // retry below goes through.
        viewModel.onCaptchaFailure(HCaptchaException(HCaptchaError.CHALLENGE_CLOSED))
        assertEquals(true, viewModel.isConfirmPhoneButtonEnabled.value)
        viewModel.verifyWithCaptcha(client)
        // The token is "token-" plus the fetched site key "key", as HCaptcha.verifyWithHCaptcha
        // builds it.
        assertEquals("token-key", repository.captchaToken)
        assertEquals("sms", viewModel.movedOn())
    }
}

@RunWith(RobolectricTestRunner::class)
class UserPhoneNumberActivityTest {

    @Test
    fun `the start checks the typed number and passes the captcha on to the SMS step`() {
        // A key saved just now is under a day old, so the repository uses it without calling the
        // service.
        SharedPreferenceManager(RuntimeEnvironment.getApplication()).run {
            saveCaptchaSiteKey("saved-key")
            saveCaptchaSiteKeyTimestamp(System.currentTimeMillis())
        }
        val activity = Robolectric.buildActivity(UserPhoneNumberActivity::class.java).setup().get()
        val phoneNumber = activity.requireViewById<EditText>(R.id.phone_number)
        phoneNumber.setText("+353 12a")
        assertEquals(activity.getString(R.string.Wrong_number_format_Please_enter_correct_number),
            activity.requireViewById<TextView>(R.id.error_message).text.toString())
        phoneNumber.setText("+353123456789")
        // The activity's repository is given Dispatchers.IO, so this polls up to 100 times at 20
        // ms each, about two seconds, idling the main looper until the activity finishes.
        repeat(100) { if (!activity.isFinishing) Thread.sleep(20).also { ShadowLooper.idleMainLooper() } }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
