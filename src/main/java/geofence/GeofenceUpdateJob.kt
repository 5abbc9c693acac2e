/*
 * Replaces the registered geofences with the given list: the manager first removes the current
 * set, and only when that reports success are the new ones added and an update event logged.
 */
package geofence

import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager

class GeofenceUpdateJob(
    private val manager: GeofenceManager,
    private val geofences: List<CircularGeofence>,
) {

    suspend fun run() {
        val removed = manager.removeGeofences()
        if (removed) {
            manager.addGeofences(geofences)
            CoreSdkManager.get().logEvent("geofence_updated")
        }

        MinevelLogger.Loggers.d("Job for updating geofences is done")
    }
}
