/*
 * Reads and writes the captcha site key, the time it was saved and the user's functional-data
 * choice in the private "welvitec" preferences file. Reads fall back to an empty string, 0 and
 * false. Writes use apply, so they are written to disk asynchronously, but reads in the same
 * process see them at once.
 */
package ie.welvitec.welvitec_android.util

import android.content.Context

class SharedPreferenceManager(context: Context) {

    private val preferences = context.getSharedPreferences("welvitec", Context.MODE_PRIVATE)

    val captchaSiteKey: String
        get() = preferences.getString("captcha_site_key", null) ?: ""

    val captchaSiteKeyTimestamp: Long
        get() = preferences.getLong("captcha_site_key_timestamp", 0)

    val functionalDataSelection: Boolean
        get() = preferences.getBoolean("functional_data_selection", false)

    fun saveCaptchaSiteKey(value: String) = preferences.edit().putString("captcha_site_key", value).apply()

    fun saveCaptchaSiteKeyTimestamp(value: Long) = preferences.edit().putLong("captcha_site_key_timestamp", value).apply()

    fun saveFunctionalDataSelection(value: Boolean) = preferences.edit().putBoolean("functional_data_selection", value).apply()
}
