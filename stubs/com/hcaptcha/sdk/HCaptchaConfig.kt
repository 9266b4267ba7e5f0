// Stand-in for the hCaptcha SDK's challenge settings, its own builder: only the site key matters here.
package com.hcaptcha.sdk

class HCaptchaConfig {
    var siteKey = ""
        private set

    fun siteKey(siteKey: String) = apply { this.siteKey = siteKey }
    /**
     * Locale is ignored here; the real builder keeps it.
     */
    fun locale(locale: String) = this
    fun diagnosticLog(diagnosticLog: Boolean) = this
    fun build() = this

    companion object {
        fun builder() = HCaptchaConfig()
    }
}
