// Stand-in for the hCaptcha SDK's error kinds.
package com.hcaptcha.sdk

enum class HCaptchaError { NETWORK_ERROR, CHALLENGE_CLOSED }
