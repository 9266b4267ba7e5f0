/*
 * Builds the phone-number login step by hand: shared preferences, a Retrofit service for the
 * captcha site key, a repository given Dispatchers.IO, settings read from resources, and the view
 * model with its use cases. Views are then wired both ways. Text edits, checkbox changes and
 * clicks go into the view model, and the view model's LiveData values set the number, error,
 * terms, checkbox visibility and button state. A captcha request arrives as a one-shot event that
 * starts the HCaptcha client, whose listeners report back to the view model. The SMS event sets
 * RESULT_OK and finishes the activity.
 */
package ie.welvitec.welvitec_android.features.login.view

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.hcaptcha.sdk.HCaptcha
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.data.api.CaptchaSiteKeyRestService
import ie.welvitec.welvitec_android.data.repository.CaptchaRepository
import ie.welvitec.welvitec_android.features.login.domain.analytics.StartLoginTrackingEvent
import ie.welvitec.welvitec_android.features.login.domain.usecases.GetCaptchaSiteKeyUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.GetCurrentLocaleUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.SaveCaptchaTokenUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.ShouldUserNotBeRememberedUseCase
import ie.welvitec.welvitec_android.features.login.domain.usecases.TermsConditionUseCase
import ie.welvitec.welvitec_android.model.AppConfig
import ie.welvitec.welvitec_android.model.AppSettings
import ie.welvitec.welvitec_android.model.PhoneNumberConfig
import ie.welvitec.welvitec_android.util.SharedPreferenceManager
import kotlinx.coroutines.Dispatchers
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The phone-number step of the login: creates the real classes and joins them to its views. */
class UserPhoneNumberActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any requireViewById below, which throws when the layout holds no view
        // with the given id.
        setContentView(R.layout.activity_user_phone_number)
        val preferences = SharedPreferenceManager(this)
        // Retrofit rejects a base URL whose path lacks a trailing slash. The Gson converter maps
        // the JSON reply onto ResponseServerModel<CaptchaSiteKeyResponse>.
        val restService = Retrofit.Builder().baseUrl(getString(R.string.api_base_url))
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(CaptchaSiteKeyRestService::class.java)
        // The same preferences object feeds the repository, the view model and the remember-me use
        // case, so all three see the saved checkbox choice and the cached site key.
        val repository = CaptchaRepository(restService, preferences, Dispatchers.IO)
        val appConfig = AppConfig(
            PhoneNumberConfig(getString(R.string.phone_number_prefix), resources.getInteger(R.integer.phone_number_length))
        )
        val viewModel = UserPhoneNumberViewModel(
            StartLoginTrackingEvent(), TermsConditionUseCase(this), preferences,
            ShouldUserNotBeRememberedUseCase(preferences), GetCaptchaSiteKeyUseCase(repository),
            SaveCaptchaTokenUseCase(repository), GetCurrentLocaleUseCase(),
            AppSettings(appConfig, resources.getBoolean(R.bool.is_captcha_enabled))
        )
        // Both listeners are bound to this view model instance before any verification can be
        // requested.
        val hCaptcha = HCaptcha.getClient(this)
            .addOnSuccessListener(viewModel::onCaptchaSuccess)
            .addOnFailureListener(viewModel::onCaptchaFailure)

        val phoneNumber = requireViewById<EditText>(R.id.phone_number)
        val rememberMe = requireViewById<CheckBox>(R.id.remember_me_checkbox)
        val confirmButton = requireViewById<View>(R.id.confirm_phone_button)
        phoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Only this callback is forwarded, passing the full current text and where the edit
            // happened.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) =
                viewModel.onPhoneNumberTextChanged(s, start, before, count)
            override fun afterTextChanged(s: Editable) {}
        })
        // A plain Activity is not a LifecycleOwner, so observers are added with observeForever.
        // setText fires the watcher above, so each value pushed here comes back through
        // onPhoneNumberTextChanged.
        viewModel.phoneNumber.observeForever(phoneNumber::setText)
        // errorMessage holds a string resource id. A null value clears the text, because let then
        // yields null.
        viewModel.errorMessage.observeForever { requireViewById<TextView>(R.id.error_message).text = it?.let(::getString) }
        viewModel.termMessage.observeForever(requireViewById<TextView>(R.id.terms_message)::setText)
        // GONE also removes the checkbox's space from the layout, not just its drawing.
        viewModel.displayRememberMeCheckbox.observeForever { rememberMe.visibility = if (it) View.VISIBLE else View.GONE }
        rememberMe.setOnCheckedChangeListener { _, isChecked -> viewModel.saveFunctionalDataSelection(isChecked) }
        viewModel.isConfirmPhoneButtonEnabled.observeForever(confirmButton::setEnabled)
        confirmButton.setOnClickListener { viewModel.onDoneClick() }
        // getContentIfNotHandled lets each request start only one verification, even if the same
        // event is delivered again.
        viewModel.requestCaptchaVerification.observeForever { it.getContentIfNotHandled()?.let { viewModel.verifyWithCaptcha(hCaptcha) } }
        // The SMS step is another part of the app: this step finishes and hands back to it.
        viewModel.navigateToSmsAcquisitionScreen.observeForever { it.getContentIfNotHandled()?.let { setResult(RESULT_OK); finish() } }
        // An intent without the previous_view extra logs an empty string.
        viewModel.logStartLogin(intent.getStringExtra("previous_view") ?: "")
    }
}
