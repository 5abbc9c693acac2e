/*
 * Receives geofence broadcasts from Google Play location services and unpacks the GeofencingEvent
 * from the intent. It then hands the event and its triggering geofences to GeofenceTransitionJob
 * on a main-thread coroutine. Each failed check logs and returns before any job starts.
 */
package com.minevel.sdk.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.minevel.common.MinevelLogger
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

import geofence.receiver.GeofenceTransitionJob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    companion object {
        @JvmField
        var eventSequence = 0
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            MinevelLogger.w("onReceive but invalid: %s, %s", context, intent)
            return
        }

        val triggeredEvent = GeofencingEvent.fromIntent(intent)
        if (triggeredEvent == null) {
            MinevelLogger.w("Get geofencing event failed: %s", intent)
            return
        }

        if (triggeredEvent.hasError()) {
            // The status code is mapped to a name only for logging; GEOFENCE_NOT_AVAILABLE is
            // logged as GEOFENCE_SERVICE_NOT_AVAILABLE, and any unlisted code as
            // GEOFENCE_UNKNOWN_ERROR.
            val errorMessage = when (triggeredEvent.errorCode) {
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "GEOFENCE_TOO_MANY_GEOFENCES"
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
                GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
                GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> "GEOFENCE_REQUEST_TOO_FREQUENT"
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
                else -> "GEOFENCE_UNKNOWN_ERROR"
            }
            MinevelLogger.e("Get geofencing event but error: %s", errorMessage)
            return
        }

        val triggeredGeofences = triggeredEvent.triggeringGeofences
        if (triggeredGeofences.isNullOrEmpty()) {
            MinevelLogger.e("No geofence trigger found")
            return
        }

        // onReceive does not wait for the job; the receiver itself is passed in along with the
        // context.
        CoroutineScope(Dispatchers.Main).launch {
            GeofenceTransitionJob(
                triggeredEvent,
                triggeredGeofences,
                context,
                this@GeofenceBroadcastReceiver
            ).run()
        }
    }
}
