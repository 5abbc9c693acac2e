/*
 * Checks how GeofenceBroadcastReceiver turns a geofencing broadcast into core SDK events. Before
 * each test, Home (id 7) is stored through the bound service, and the records are cleared. Each
 * test then calls onReceive directly with an intent built from the same extras that
 * GeofencingEvent.fromIntent reads. The receiver's work finishes off the test thread, so each
 * check waits for the flush, or idles the main looper, before comparing the records.
 */
package com.minevel.sdk.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.minevel.sdk.geofence.RecordingCoreSdk.Companion.FLUSH
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceBroadcastReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val coreSdk = RecordingCoreSdk()
    private val location = Location("gps").apply {
        latitude = 25.0301
        longitude = 121.5601
        altitude = 12.5
        accuracy = 8.5f
        speed = 1.5f
        // The time is 1700000000123 ms, and the event's timestamp comes out as 1700000000, in
        // whole seconds with the 123 ms dropped.
        time = 1700000000123
    }

    @Before
    fun storeHome() {
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        // The receiver looks ids up in storage, so Home must be saved first. Waiting for
        // geofence_updated and then clearing the records leaves only the receiver's calls to
        // compare.
        bindGeofenceService(context, coreSdk).updateGeofences(RESPONSE)
        coreSdk.waitUntil { "geofence_updated" in it }
        coreSdk.calls.clear()
    }

    /** Sends the receiver a broadcast filled as Play Services fills one. */
    private fun broadcast(transition: Int?, ids: List<String>?, location: Location? = this.location, error: Int? = null) {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        // Each argument left null leaves its extra out. An intent with none of the four extras
        // makes fromIntent return null.
        transition?.let { intent.putExtra(GeofencingEvent.EXTRA_TRANSITION, it) }
        ids?.let { intent.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ArrayList(it)) }
        location?.let { intent.putExtra(GeofencingEvent.EXTRA_LOCATION, it) }
        error?.let { intent.putExtra(GeofencingEvent.EXTRA_ERROR_CODE, it) }
        GeofenceBroadcastReceiver().onReceive(context, intent)
    }

    @Test
    fun anEnterOfAStoredGeofenceIsLoggedWithTheLocationThenFlushed() {
        broadcast(Geofence.GEOFENCE_TRANSITION_ENTER, listOf("7"))
        coreSdk.waitUntil { FLUSH in it }
        assertEquals(
            listOf(
                "geofence_enter" to """{"latitude":25.0301,"longitude":121.5601,"altitude":12.5,"accuracy":8.5,""" +
                    """"speed":1.5,"timestamp":1700000000,"geofence_config":"7|25.03|121.56|200","geofence_id":7,""" +
                    """"geofence_name":"Home","geofence_latitude":25.03,"geofence_longitude":121.56,"geofence_radius":200}""",
                FLUSH to null
            ),
            coreSdk.calls
        )
    }

    @Test
    fun anExitIsLoggedAndAnIdNotInStorageIsSkippedBeforeTheFlush() {
        // Id 99 is not stored, so only id 7 yields geofence_exit, and a single flush still
        // follows.
        broadcast(Geofence.GEOFENCE_TRANSITION_EXIT, listOf("99", "7"))
        coreSdk.waitUntil { FLUSH in it }
        assertEquals(listOf("geofence_exit", FLUSH), coreSdk.names())
    }

    @Test
    fun broadcastsWithoutAnEnterOrExitWithALocationLogNoEvent() {
        // There is no extra at all, then an error code, then an empty id list, then a dwell
        // transition. None of these logs an event or even a flush, which idling the main looper
        // shows.
        broadcast(null, null, null)
        broadcast(Geofence.GEOFENCE_TRANSITION_ENTER, listOf("7"), error = GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
        broadcast(Geofence.GEOFENCE_TRANSITION_ENTER, emptyList())
        broadcast(Geofence.GEOFENCE_TRANSITION_DWELL, listOf("7"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), coreSdk.names())

        // With no location, no event is logged, but the receiver still flushes.
        broadcast(Geofence.GEOFENCE_TRANSITION_ENTER, listOf("7"), null)
        coreSdk.waitUntil { FLUSH in it }
        assertEquals(listOf(FLUSH), coreSdk.names())
    }
}
