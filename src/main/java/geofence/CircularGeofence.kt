/*
 * Holds one circular geofence's id, name, centre coordinates and radius, and turns these five
 * fields into a JSON object keyed by the same names.
 */
package geofence

import org.json.JSONObject

data class CircularGeofence (
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Int
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("latitude", latitude)
            put("longitude", longitude)
            put("radius", radius)
        }
    }
}
