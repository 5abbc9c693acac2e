/*
 * Turns one geofencing event into analytics events. Only enter and exit transitions are handled.
 * The stored geofence list is loaded off the main thread, and each triggering geofence is matched
 * to a stored entry by id. For each match, one event is logged that combines the triggering
 * location with the stored geofence's centre and radius. Buffered events are flushed once at the
 * end.
 */
package geofence.receiver

import android.content.Context
import android.location.Location
import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.sdk.geofence.GeofenceBroadcastReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import geofence.GeofenceStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GeofenceTransitionJob(
    private val event: GeofencingEvent,
    private val geofences: List<Geofence>,
    private val context: Context,
    private val receiver: GeofenceBroadcastReceiver,
) {

    suspend fun run() {
        val transition = event.geofenceTransition
        MinevelLogger.Loggers.d("Start processing geofencing event: %s, %d", geofences, transition)
        // Any other transition type, such as dwell, returns before storage is read and before the
        // flush.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
            && transition != Geofence.GEOFENCE_TRANSITION_EXIT
        ) {
            return
        }

        // Storage is read once per event on the IO dispatcher, not once per triggering geofence.
        val storedGeofences = withContext(Dispatchers.IO) {
            GeofenceStorage(context).loadGeofences()
        }

        // If storage yields null, no geofence can match, so every triggering geofence takes the
        // warning branch below.
        geofences.forEach { geofence ->
            // Stored geofence ids are Ints; the geofence requestId holds the id as a String.
            val storedGeofence =
                storedGeofences?.find { geofence.requestId == it.id.toString() }
            if (storedGeofence != null) {
                var eventName = ""
                var transitionString = ""
                // The early return guarantees one of these branches matches, so the empty defaults
                // are always overwritten.
                when (event.geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        eventName = "geofence_enter"
                        transitionString = "GEOFENCE_TRANSITION_ENTER"
                    }

                    Geofence.GEOFENCE_TRANSITION_EXIT -> {
                        eventName = "geofence_exit"
                        transitionString = "GEOFENCE_TRANSITION_EXIT"
                    }
                }

                // The catch covers both building the JSON and logging it, so a failure for one
                // geofence is logged as a warning and the loop goes on to the next one.
                try {
                    // If the event has no triggering location, nothing is logged for this geofence
                    // and no warning is written.
                    event.triggeringLocation?.let { location ->
                        MinevelLogger.Loggers.d(
                            "Receive %s triggered by geofence: %d | %s",
                            transitionString, storedGeofence.id, storedGeofence.name
                        )
                        val json = JSONObject().apply {
                            put("latitude", location.latitude)
                            put("longitude", location.longitude)
                            put("altitude", location.altitude)
                            put("accuracy", location.accuracy)
                            put("speed", location.speed)
                            // Location time is in milliseconds; integer division gives whole
                            // seconds, e.g. 1500 becomes 1.
                            put("timestamp", location.time / 1000)
                            // Packs id, latitude, longitude and radius into one pipe-joined
                            // string, e.g. id 7 at 1.5, 2.5 with radius 100 gives "7|1.5|2.5|100".
                            put(
                                "geofence_config", "${storedGeofence.id}|${
                                    storedGeofence.latitude
                                }|${
                                    storedGeofence.longitude
                                }|${storedGeofence.radius}"
                            )
                            put("geofence_id", storedGeofence.id)
                            put("geofence_name", storedGeofence.name)
                            put("geofence_latitude", storedGeofence.latitude)
                            put("geofence_longitude", storedGeofence.longitude)
                            put("geofence_radius", storedGeofence.radius)
                        }
                        CoreSdkManager.get().logEvent(eventName, json)
                    }
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.w(e, "Exception in logGeofenceTransitionEvent")
                }
            } else {
                MinevelLogger.Loggers.w(
                    "No matched geofence in local storage for id: %s", geofence.requestId
                )
            }
        }

        MinevelLogger.Loggers.d("Before flushing geofencing events")
        // The flush runs once after the loop, even when no geofence matched or no location was
        // present.
        CoreSdkManager.get().flush()
    }
}
