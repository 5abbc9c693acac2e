// Stand-in for Google Play Services (a device service, not rebuilt here): its geofencing client
// refuses to add geofences unless the app holds ACCESS_FINE_LOCATION; no location is monitored.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object LocationServices {

    @JvmStatic
    fun getGeofencingClient(context: Context): GeofencingClient = object : GeofencingClient {
        override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> {
            // Checks only fine location; Play Services also needs background location from Android
            // 10.
            val permission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            return if (permission == PackageManager.PERMISSION_GRANTED) {
                Task(null, null)
            } else {
                Task(null, ApiException(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION))
            }
        }

        override fun removeGeofences(pendingIntent: PendingIntent): Task<Void?> = Task(null, null)
    }
}
