/*
 * Nested app settings: a phone-number prefix and length, nullable at each level, plus a captcha
 * switch.
 */
package ie.welvitec.welvitec_android.model

data class AppSettings(val appConfig: AppConfig?, val isCaptchaEnabled: Boolean)

data class AppConfig(val phoneNumberConfig: PhoneNumberConfig?)

data class PhoneNumberConfig(val prefix: String?, val length: Int?)
