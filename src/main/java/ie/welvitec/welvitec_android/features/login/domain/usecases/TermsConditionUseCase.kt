/*
 * Turns the HTML terms notice string resource into styled Spanned text, parsed in legacy mode,
 * which separates block elements with blank lines.
 */
package ie.welvitec.welvitec_android.features.login.domain.usecases

import android.content.Context
import android.text.Html
import android.text.Spanned
import ie.welvitec.welvitec_android.R

class TermsConditionUseCase(private val context: Context) {
    operator fun invoke(): Spanned =
        Html.fromHtml(context.getString(R.string.terms_and_conditions_notice), Html.FROM_HTML_MODE_LEGACY)
}
