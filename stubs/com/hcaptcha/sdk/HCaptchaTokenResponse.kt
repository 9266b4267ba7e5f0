// Stand-in for the hCaptcha SDK's passed check: the stand-in keeps nothing to release.
package com.hcaptcha.sdk

class HCaptchaTokenResponse(val tokenResult: String) {
    fun markUsed() {}
}
