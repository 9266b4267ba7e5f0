package ie.welvitec.welvitec_android.features.addressinternational.domain.util

/**
 * Wrapper exposing the build's WLID value.
 */
class BuildConfigWrapper {
    /**
     * Returns a fixed value on every read; it is a getter, so nothing is stored.
     */
    val WLID: Int
        get() = 16956
}
