// Stand-in: no analytics service can be had here, so the event is recorded through Timber.
package ie.welvitec.welvitec_android.features.login.domain.analytics

import timber.log.Timber

class StartLoginTrackingEvent {
    operator fun invoke(previousView: String) {
        // Emits one info line, for example "start_login previous_view=home".
        Timber.i("start_login previous_view=$previousView")
    }
}
