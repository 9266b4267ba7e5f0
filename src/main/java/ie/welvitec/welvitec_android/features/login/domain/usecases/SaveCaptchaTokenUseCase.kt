/*
 * Stores the token from a passed captcha check in the repository's captchaToken property,
 * replacing any earlier one.
 */
package ie.welvitec.welvitec_android.features.login.domain.usecases

import ie.welvitec.welvitec_android.data.repository.CaptchaRepository

class SaveCaptchaTokenUseCase(private val captchaRepository: CaptchaRepository) {
    operator fun invoke(token: String) {
        captchaRepository.captchaToken = token
    }
}
