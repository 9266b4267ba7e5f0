// Stand-in for the hCaptcha SDK's failed check.
package com.hcaptcha.sdk

class HCaptchaException(val hCaptchaError: HCaptchaError, val statusCode: Int = 0) : Exception(hCaptchaError.name)
