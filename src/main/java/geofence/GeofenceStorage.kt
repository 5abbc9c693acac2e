/*
 * Keeps a list of CircularGeofence as a JSON array in a fixed file in the app's internal files
 * directory. saveGeofences overwrites the whole file with each geofence's toJson output.
 * loadGeofences reads the file back field by field and returns null when there is no file or it
 * cannot be parsed, which is distinct from an empty list.
 */
package geofence

import android.content.Context
import com.minevel.common.MinevelLogger
import org.json.JSONArray
import org.json.JSONException
import java.io.File

class GeofenceStorage(private val context : Context) {
    /**
     * Both methods use this same file name under filesDir.
     */
    private val fileName = "minevel_geofences.json"

    /**
     * Loads the stored geofences from the file.
     *
     * @returns An ArrayList of CircularGeofence objects
     * or null if the file doesn't exist or an error occurs.
     */
    fun loadGeofences() : ArrayList<CircularGeofence>? {
         return try {
            MinevelLogger.Loggers.d("Start loading geofences")
            val file = File(context.filesDir, fileName)
            // A missing file gives null rather than an empty list, so callers can tell that
            // nothing was ever saved.
            if (file.exists()) {
                val tempList = ArrayList<CircularGeofence>()
                val data = file.readText()
                // If the whole text is not a JSON array, the exception reaches the outer catch and
                // the result is null.
                val circularGeofenceArray = JSONArray(data)
                for (i in 0 until circularGeofenceArray.length()) {
                    // A bad entry is dropped and the others kept: for example, three entries where
                    // one lacks "radius" load as a list of two.
                    try {
                        val item = circularGeofenceArray.getJSONObject(i)
                        val circularGeofence = CircularGeofence(
                            item.getInt("id"),
                            item.getString("name"),
                            item.getDouble("latitude"),
                            item.getDouble("longitude"),
                            item.getInt("radius")
                        )
                        tempList.add(circularGeofence)
                    } catch (e : JSONException) {
                        MinevelLogger.Loggers.e("An exception occurred converting string to geofence")
                    }
                }
                MinevelLogger.Loggers.d("Finish loading geofences: ${tempList.size}")
                tempList
            } else { null }
        } catch (e : Exception) {
            MinevelLogger.Loggers.e(e, "An exception occurred while loading geofencing data")
            null
        }
    }

    /**
     * Saves the geofences to the file that loadGeofences reads, as a JSON array; a failure is
     * logged, not thrown.
     */
    fun saveGeofences(geofences: List<CircularGeofence>) {
        try {
            MinevelLogger.Loggers.d("Start saving geofences: ${geofences.size}")
            val circularGeofenceArray = JSONArray()
            geofences.forEach { circularGeofenceArray.put(it.toJson()) }
            // writeText replaces any earlier contents, so the file always holds just the latest
            // list, in its given order.
            File(context.filesDir, fileName).writeText(circularGeofenceArray.toString())
        } catch (e : Exception) {
            MinevelLogger.Loggers.e(e, "An exception occurred while saving geofencing data")
        }
    }
}
