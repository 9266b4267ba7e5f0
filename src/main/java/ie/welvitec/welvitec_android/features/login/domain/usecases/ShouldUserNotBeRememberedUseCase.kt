/*
 * Returns true unless functional data was chosen; when no choice was ever saved, the stored
 * default of false makes it true.
 */
package ie.welvitec.welvitec_android.features.login.domain.usecases

import ie.welvitec.welvitec_android.util.SharedPreferenceManager

class ShouldUserNotBeRememberedUseCase(private val sharedPreferenceManager: SharedPreferenceManager) {
    operator fun invoke() = !sharedPreferenceManager.functionalDataSelection
}
