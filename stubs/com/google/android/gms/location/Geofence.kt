// Stand-in for Google Play Services (a device service, not rebuilt here): a geofence keeps what
// its builder was given.
package com.google.android.gms.location

interface Geofence {
    val requestId: String

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val GEOFENCE_TRANSITION_DWELL = 4
        const val NEVER_EXPIRE = -1L
    }

    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var expirationDuration = NEVER_EXPIRE
        private var transitionTypes = 0

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        fun setExpirationDuration(durationMillis: Long) = apply { expirationDuration = durationMillis }

        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }

        /**
         * Builds with whatever was set, defaults included. Play Services' builder throws
         * IllegalArgumentException when the request ID, region or transition types are left unset.
         */
        fun build(): Geofence = CircularRegion(
            requestId, latitude, longitude, radius, expirationDuration, transitionTypes
        )
    }

    private data class CircularRegion(
        override val requestId: String,
        val latitude: Double,
        val longitude: Double,
        val radius: Float,
        val expirationDuration: Long,
        val transitionTypes: Int,
    ) : Geofence
}
