// Stand-in for Google Play Services (a device service, not rebuilt here): the geofences to add and
// the initial trigger.
package com.google.android.gms.location

class GeofencingRequest private constructor(
    private val geofences: List<Geofence>,
    private val initialTrigger: Int,
) {

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }

    class Builder {
        private val geofences = mutableListOf<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun setInitialTrigger(initialTrigger: Int) = apply { this.initialTrigger = initialTrigger }

        fun addGeofences(geofences: List<Geofence>) = apply { this.geofences.addAll(geofences) }

        /**
         * An empty list builds here; Play Services' build() throws.
         */
        fun build() = GeofencingRequest(geofences.toList(), initialTrigger)
    }
}
