/*
 * Backs a phone-number login screen: it checks the number as it is typed, shows an error, enables
 * the confirm button, and moves on to SMS acquisition, with an hCaptcha check first when the app
 * settings turn captcha on. Typed text goes through onPhoneNumberTextChanged and verifyNumber,
 * which set the LiveData the view observes. verifyWithCaptcha fetches a site key, builds the
 * config and starts the hCaptcha check. The view then reports back through onCaptchaSuccess or
 * onCaptchaFailure. The isShowingCaptcha flag is shared by these steps, and each of them clears it
 * again.
 */
package ie.welvitec.welvitec_android.features.login.view

import android.text.Spanned
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.hcaptcha.sdk.HCaptcha
import com.hcaptcha.sdk.HCaptchaConfig
import com.hcaptcha.sdk.HCaptchaError
import com.hcaptcha.sdk.HCaptchaException
import com.hcaptcha.sdk.HCaptchaTokenResponse
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.common.BaseViewModel
import ie.welvitec.welvitec_android.features.login.domain.analytics.StartLoginTrackingEvent
import ie.welvitec.welvitec_android.features.login.domain.usecases.GetCaptchaSiteKeyUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.GetCurrentLocaleUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.SaveCaptchaTokenUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.ShouldUserNotBeRememberedUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.TermsConditionUseCase
import ie.welvitec.welvitec_android.livedata.Event
import ie.welvitec.welvitec_android.livedata.toEvent
import ie.welvitec.welvitec_android.model.AppSettings
import ie.welvitec.welvitec_android.model.WelviTecServerException
import ie.welvitec.welvitec_android.util.Result
import ie.welvitec.welvitec_android.util.SharedPreferenceManager
import kotlinx.coroutines.launch
import timber.log.Timber

class UserPhoneNumberViewModel(
    private val startLoginTrackingEvent: StartLoginTrackingEvent,
    private val termsConditionUseCase: TermsConditionUseCase,
    private val sharedPreferenceManager: SharedPreferenceManager,
    private val shouldUserNotBeRememberedUseCase: ShouldUserNotBeRememberedUseCase,
    private val getCaptchaSiteKeyUseCase: GetCaptchaSiteKeyUseCase,
    private val saveCaptchaTokenUseCase: SaveCaptchaTokenUseCase,
    private val getCurrentLocaleUseCase: GetCurrentLocaleUseCase,
    appSettings: AppSettings
) : BaseViewModel(appSettings) {

    /**
     * Last text seen from the input field; it lets repeated text-change callbacks be skipped, and
     * it is kept when initialisePhoneNumber runs again.
     */
    private var userPhoneNumber: String = ""
    /**
     * Set while a captcha check is being set up or shown, so a second verifyWithCaptcha call
     * returns at once.
     */
    private var isShowingCaptcha = false

    private val _termMessage = MutableLiveData<Spanned>()
    val termMessage: LiveData<Spanned> = _termMessage

    private val _errorMessage = MutableLiveData<Int>()
    val errorMessage: LiveData<Int> = _errorMessage

    private val _isConfirmPhoneButtonEnabled = MutableLiveData<Boolean>()
    val isConfirmPhoneButtonEnabled: LiveData<Boolean> = _isConfirmPhoneButtonEnabled

    private val _navigateToSmsAcquisitionScreen = MutableLiveData<Event<Unit>>()
    val navigateToSmsAcquisitionScreen: LiveData<Event<Unit>> = _navigateToSmsAcquisitionScreen

    private val _requestCaptchaVerification = MutableLiveData<Event<Unit>>()
    val requestCaptchaVerification: LiveData<Event<Unit>> = _requestCaptchaVerification

    private val _displayRememberMeCheckbox = MutableLiveData<Boolean>()
    val displayRememberMeCheckbox: LiveData<Boolean> = _displayRememberMeCheckbox

    private val _phoneNumber = MutableLiveData<String>()
    val phoneNumber: LiveData<String> = _phoneNumber

    /**
     * The terms text is only built when appConfig is present, and the confirm button starts
     * disabled until verifyNumber enables it.
     */
    init {
        userPhoneNumber = ""
        if (appSettings.appConfig != null) {
            _termMessage.value = termsConditionUseCase()
        }
        _displayRememberMeCheckbox.value = shouldUserNotBeRememberedUseCase()
        _isConfirmPhoneButtonEnabled.value = false
        initialisePhoneNumber()
    }

    /**
     * Picks the text to show: the typed number if there is one, else the configured prefix if it
     * is non-empty, else "+".
     */
    fun initialisePhoneNumber() {
        val number = userPhoneNumber.ifEmpty {
            appSettings.appConfig?.phoneNumberConfig?.prefix?.takeIf { it.isNotEmpty() } ?: PLUS
        }
        _phoneNumber.value = number
    }

    fun saveFunctionalDataSelection(isChecked: Boolean) {
        sharedPreferenceManager.saveFunctionalDataSelection(isChecked)
    }

    fun logStartLogin(previousView: String) {
        startLoginTrackingEvent(previousView)
    }

    private fun goToSmsAcquisitionScreen() {
        _navigateToSmsAcquisitionScreen.value = Unit.toEvent()
    }

    /**
     * The start, before and count arguments are not used; only the whole new text matters.
     */
    fun onPhoneNumberTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val number = s.toString()
        if (number == userPhoneNumber)
            return
        userPhoneNumber = number
        verifyNumber(number)
    }

    private fun verifyNumber(number: String) {
        // Spaces, hyphens and plus signs are removed only for the digit check, so "+353 12-34"
        // passes as "353 1234" without its spaces; later checks use the raw text, with its
        // separators.
        var result = number.replace("\\s+".toRegex(), "")
        result = result.replace("-".toRegex(), "")
        result = result.replace("\\+".toRegex(), "")
        if (result.isNotEmpty() && !result.matches("[0-9]+".toRegex())) {
            _errorMessage.value = R.string.Wrong_number_format_Please_enter_correct_number
            _isConfirmPhoneButtonEnabled.value = false
            return
        }
        if (number.startsWith("+0")) {
            _errorMessage.value = R.string.Invalid_country_code
            _isConfirmPhoneButtonEnabled.value = false
            return
        }
        // The limit counts raw characters, separators included, so "+353 12 345 6789 0" (18
        // characters) is rejected even though it has only 14 digits.
        if (number.length > 16) {
            _errorMessage.value = R.string.Wrong_number_format_Please_enter_correct_number
            _isConfirmPhoneButtonEnabled.value = false
            return
        }
        _errorMessage.value = null
        val prefix = appSettings.appConfig?.phoneNumberConfig?.prefix
        val length = appSettings.appConfig?.phoneNumberConfig?.length
        // Advances on its own when the raw text starts with the configured prefix and has exactly
        // the configured length, e.g. prefix "+353" and length 13 match "+353123456789"; a null
        // length never matches.
        if (appSettings.appConfig?.phoneNumberConfig != null && prefix != null && number.startsWith(prefix) && number.length == length) {
            if (appSettings.isCaptchaEnabled) {
                _requestCaptchaVerification.value = Unit.toEvent()
            } else {
                goToSmsAcquisitionScreen()
            }
        }
        // Runs even after an automatic advance; with the threshold of 8, "+3531234" enables the
        // button and "+353123" does not.
        _isConfirmPhoneButtonEnabled.value = number.length >= DEFAULT_DONE_BUTTON_ACTIVE_COUNT
    }

    fun onDoneClick() {
        if (appSettings.isCaptchaEnabled) {
            _requestCaptchaVerification.value = Unit.toEvent()
        } else {
            goToSmsAcquisitionScreen()
        }
    }

    /** Fetches SITE_KEY via a suspend use case, builds HCaptchaConfig, then verifies. */
    fun verifyWithCaptcha(hCaptcha: HCaptcha) {
        // Prevent concurrent/re-entrant verifications while a dialog is active or request is in flight
        if (isShowingCaptcha) return
        isShowingCaptcha = true
        _isConfirmPhoneButtonEnabled.value = false
        // Any exception from fetching the key or building the config re-enables the button, clears
        // the flag and still goes to the SMS screen without a captcha token.
        viewModelScope.launch {
            try {
                val config = getCaptchaConfig()
                hCaptcha.verifyWithHCaptcha(config)

            } catch (e: Exception) {
                isShowingCaptcha = false
                _isConfirmPhoneButtonEnabled.value = true
                logSiteKeyException(e)
                goToSmsAcquisitionScreen()
            }
        }
    }

    private suspend fun getCaptchaConfig(): HCaptchaConfig {
        // A failed key lookup is rethrown, so the catch in verifyWithCaptcha handles it.
        return when (val result = getCaptchaSiteKeyUseCase()) {
            is Result.Success -> {
                val locale = getCurrentLocaleUseCase()
                buildCaptchaConfig(result.value, locale)
            }

            is Result.Failure -> throw result.exception
        }
    }

    private fun buildCaptchaConfig(siteKey: String, locale: String): HCaptchaConfig {
        return HCaptchaConfig.builder()
            .siteKey(siteKey)
            .locale(locale)
            // disable diagnostic log
            .diagnosticLog(false)
            .build()
    }

    private fun logSiteKeyException(e: Exception) {
        // Server exceptions are logged through their toString, and other exceptions through their
        // message.
        val errorDesc = if (e is WelviTecServerException) e.toString() else e.message
        Timber.e(e, "SITE_KEY fetch failed: $errorDesc")
    }

    /** Handles a successful verification. */
    fun onCaptchaSuccess(tokenResponse: HCaptchaTokenResponse) {
        // reset flags first
        isShowingCaptcha = false
        // The token is saved before navigating, so it is stored by the time the SMS step starts;
        // markUsed is called on the response after saving.
        _isConfirmPhoneButtonEnabled.value = true
        saveCaptchaTokenUseCase(tokenResponse.tokenResult)
        tokenResponse.markUsed()
        goToSmsAcquisitionScreen()
    }

    /** Handles a failed verification. */
    fun onCaptchaFailure(e: HCaptchaException) {
        // reset flags so user can retry
        isShowingCaptcha = false
        _isConfirmPhoneButtonEnabled.value = true
        // A challenge the user closed is treated as a normal cancel and is not logged. On any
        // failure the user stays on this screen, with the button enabled to retry.
        if (e.hCaptchaError != HCaptchaError.CHALLENGE_CLOSED) {
            Timber.e(e, "hCaptcha failed: ${e.message} (${e.statusCode})")
        }
    }

    companion object {
        /**
         * Minimum raw text length, separators included, at which the confirm button is enabled.
         */
        const val DEFAULT_DONE_BUTTON_ACTIVE_COUNT = 8
        /**
         * Fallback start text for the field when no non-empty prefix is configured.
         */
        const val PLUS = "+"
        const val ZERO = "0"
    }
}
