package com.minevel.sdk.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.minevel.common.ICoreSdk
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

/**
 * The start: under Robolectric, plays the client app (its core SDK prints each event and flush) and
 * the device (location permission, Play Services, its broadcasts), and no more.
 * Run it with: mvn -q test -Dtest=ExampleClient -Dresponse=FILE
 */
@RunWith(RobolectricTestRunner::class)
class ExampleClient {
    private val received = LinkedBlockingQueue<String>()

    private val coreSdk = object : ICoreSdk.Stub() {
        override fun logEvent(name: String, params: String?) {
            println("core SDK event: $name $params")
            received.add(name)
        }

        override fun flush() {
            println("core SDK flush")
            received.add("flush")
        }
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

        val service = bindGeofenceService(context, coreSdk)
        println("isPlayServiceAvailable: ${service.isPlayServiceAvailable()}")

        val response = File(System.getProperty("response")).readText()
        service.updateGeofences(response)
        await("geofence_updated")
        service.loadGeofences()
        await("geofence_updated")

        // As Play Services would: an enter, then an exit, of every geofence, at the first one's centre.
        val geofences = JSONObject(response).getJSONObject("geofencing").getJSONArray("geofences")
        val ids = ArrayList((0 until geofences.length()).map { geofences.getJSONObject(it).get("id").toString() })
        val location = Location("gps").apply {
            latitude = geofences.getJSONObject(0).getDouble("latitude")
            longitude = geofences.getJSONObject(0).getDouble("longitude")
            time = System.currentTimeMillis()
        }
        for (transition in listOf(Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT)) {
            context.sendBroadcast(
                Intent(context, GeofenceBroadcastReceiver::class.java)
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids)
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location)
            )
            await("flush")
        }
    }

    /** Idles the main looper until the core SDK receives the call, for at most ten seconds. */
    private fun await(name: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (received.poll() != name) {
            check(System.currentTimeMillis() < deadline) { "no $name within ten seconds" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
