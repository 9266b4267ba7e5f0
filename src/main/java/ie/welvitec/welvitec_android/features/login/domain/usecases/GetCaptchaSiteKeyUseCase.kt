/*
 * Suspends while the repository gets the captcha site key, and returns the repository's result
 * unchanged.
 */
package ie.welvitec.welvitec_android.features.login.domain.usecases

import ie.welvitec.welvitec_android.data.repository.CaptchaRepository

class GetCaptchaSiteKeyUseCase(private val captchaRepository: CaptchaRepository) {
    suspend operator fun invoke() = captchaRepository.getCaptchaSiteKey()
}
