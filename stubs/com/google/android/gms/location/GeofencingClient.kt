// Stand-in for Google Play Services (a device service, not rebuilt here): registers and removes
// the geofences whose transitions are broadcast through the PendingIntent.
package com.google.android.gms.location

import android.app.PendingIntent
import com.google.android.gms.tasks.Task

interface GeofencingClient {
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?>

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void?>
}
