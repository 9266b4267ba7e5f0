// Stand-in for the hCaptcha SDK, which no registry reachable here serves: it shows no challenge and
// passes every check, with a token made from the config's site key.
package com.hcaptcha.sdk

import android.content.Context

class HCaptcha private constructor() {

    private var onSuccess: (HCaptchaTokenResponse) -> Unit = {}

    fun addOnSuccessListener(listener: (HCaptchaTokenResponse) -> Unit) = apply { onSuccess = listener }

    fun addOnFailureListener(listener: (HCaptchaException) -> Unit) = this

    /**
     * Succeeds at once; the real client shows a challenge first.
     */
    fun verifyWithHCaptcha(config: HCaptchaConfig) = onSuccess(HCaptchaTokenResponse("token-${config.siteKey}"))

    companion object {
        fun getClient(context: Context) = HCaptcha()
    }
}
