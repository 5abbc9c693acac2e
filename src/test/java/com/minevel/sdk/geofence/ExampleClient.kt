/*
 * Drives the geofence module from start to end under Robolectric, with the JSON response read from
 * the file named by the response system property. It binds the service and stores and registers
 * the file's geofences, then reloads them. It then sends the receiver an enter and an exit
 * broadcast for every geofence. The core SDK object prints each call, and the recording base class
 * keeps it. Each step waits until those records reach a running count, so one step's background
 * work is done before the next step starts.
 */
package com.minevel.sdk.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: under Robolectric, plays the client app (its core SDK prints each event and flush) and
 * the device (location permission, Play Services, its broadcasts), and no more.
 * Run it with: mvn -q test -Dtest=ExampleClient -Dresponse=FILE
 */
@RunWith(RobolectricTestRunner::class)
class ExampleClient {
    /**
     * Each override prints first and then calls super, because await counts only what the
     * recording base class has stored.
     */
    private val coreSdk = object : RecordingCoreSdk() {
        override fun logEvent(name: String, params: String?) {
            println("core SDK event: $name $params")
            super.logEvent(name, params)
        }

        override fun flush() {
            println("core SDK flush")
            super.flush()
        }
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        // With the permission granted, the LocationServices client accepts addGeofences. With the
        // Play Services package installed, GoogleApiAvailability reports SUCCESS, so
        // isPlayServiceAvailable below should print true.
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

        val service = bindGeofenceService(context, coreSdk)
        println("isPlayServiceAvailable: ${service.isPlayServiceAvailable()}")

        // Without -Dresponse, getProperty gives null and File(null) throws NullPointerException
        // before anything runs.
        val response = File(System.getProperty("response")).readText()
        service.updateGeofences(response)
        // Counts are cumulative: the update brings geofence_updated to 1, and the reload must
        // bring it to 2.
        await("geofence_updated", 1)
        service.loadGeofences()
        await("geofence_updated", 2)

        // As Play Services would: an enter, then an exit, of every geofence, at the first one's centre.
        val geofences = JSONObject(response).getJSONObject("geofencing").getJSONArray("geofences")
        // The ids must be strings for the string array-list extra, so toString turns a numeric id
        // 7 into "7".
        val ids = ArrayList((0 until geofences.length()).map { geofences.getJSONObject(it).get("id").toString() })
        val location = Location("gps").apply {
            latitude = geofences.getJSONObject(0).getDouble("latitude")
            longitude = geofences.getJSONObject(0).getDouble("longitude")
            time = System.currentTimeMillis()
        }
        fun broadcast(transition: Int) = context.sendBroadcast(
            Intent(context, GeofenceBroadcastReceiver::class.java)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location)
        )
        broadcast(Geofence.GEOFENCE_TRANSITION_ENTER)
        // Each broadcast ends in a flush, so the running flush count goes from 1 to 2.
        await(RecordingCoreSdk.FLUSH, 1)
        broadcast(Geofence.GEOFENCE_TRANSITION_EXIT)
        await(RecordingCoreSdk.FLUSH, 2)
    }

    /**
     * Names are matched as recorded, so RecordingCoreSdk.FLUSH counts flushes. The wait fails the
     * test after ten seconds.
     */
    private fun await(name: String, count: Int) = coreSdk.waitUntil { calls -> calls.count { it == name } == count }
}
