// Stand-in for Google Play Services (a device service, not rebuilt here): reads the event that
// Play Services puts into its broadcast, under the extras named below.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>?,
    val triggeringLocation: Location?,
) {
    fun hasError() = errorCode != NO_ERROR

    companion object {
        const val EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE"
        const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION"
        const val EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS"
        const val EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION"
        private const val NO_ERROR = -1

        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            val extras = listOf(EXTRA_ERROR_CODE, EXTRA_TRANSITION, EXTRA_GEOFENCE_IDS, EXTRA_LOCATION)
            if (extras.none { intent.hasExtra(it) }) {
                return null
            }
            return GeofencingEvent(
                intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS)?.map {
                    // Each triggering geofence here carries only its request ID, while Play
                    // Services' event gives the registered geofences themselves.
                    Geofence.Builder().setRequestId(it).build()
                },
                intent.getParcelableExtra(EXTRA_LOCATION, Location::class.java),
            )
        }
    }
}
