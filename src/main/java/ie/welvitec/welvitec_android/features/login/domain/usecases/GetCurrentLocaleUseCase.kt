/*
 * Gives the language code of the default Locale, for example "en".
 */
package ie.welvitec.welvitec_android.features.login.domain.usecases

import java.util.Locale

class GetCurrentLocaleUseCase {
    operator fun invoke(): String = Locale.getDefault().language
}
