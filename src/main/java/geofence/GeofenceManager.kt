/*
 * Registers and removes circular geofences with the Play services GeofencingClient. All geofences
 * are tied to a single broadcast PendingIntent aimed at GeofenceBroadcastReceiver. addGeofences
 * converts each CircularGeofence through toGeofence and sends one GeofencingRequest per geofence,
 * awaiting each task in turn, so one rejected geofence does not stop the rest. A rejection
 * carrying an ApiException status is turned into a readable name and sent as an analytics event by
 * reportRegisterFailure. removeGeofences rebuilds an equivalent PendingIntent, with the same
 * receiver and request code, so the client can match and drop everything registered through it.
 */
package geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.sdk.geofence.GeofenceBroadcastReceiver
import com.minevel.sdk.geofence.GeofenceService
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class GeofenceManager(
    context: GeofenceService,
    val geofencingClient : GeofencingClient,
    val dispatcher: CoroutineDispatcher,
    val geofenceStorage: GeofenceStorage,
) {
    /**
     * The service passed in is kept as a plain Context, which is what Intent and PendingIntent
     * creation need.
     */
    val context: Context = context

    /**
     * Convenience constructor that builds every dependency from the service: the Play services
     * client, Dispatchers.IO and a GeofenceStorage on the same service.
     */
    constructor(service: GeofenceService) : this(
        context = service,
        geofencingClient = LocationServices.getGeofencingClient(service),
        dispatcher = Dispatchers.IO,
        geofenceStorage = GeofenceStorage(service),
    )

    /**
     * Removes geofences from the client.
     *
     * @returns `true` if the removal was successful, `false` otherwise.
     */
    suspend fun removeGeofences(): Boolean {
        return try {
            val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
            // From Android 12 (S) on, a PendingIntent must declare its mutability, and geofence
            // events need FLAG_MUTABLE so Play services can fill in the event extras; older
            // versions take FLAG_UPDATE_CURRENT.
            val flag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_MUTABLE
            // Request code 1 identifies the geofence broadcast
            val pendingIntent = PendingIntent.getBroadcast(context, 1, intent, flag)
            // Removal by PendingIntent drops all geofences registered with an equivalent intent,
            // so this intent must stay identical to the one built in addGeofences.
            geofencingClient.removeGeofences(pendingIntent).await()
            MinevelLogger.Loggers.d("Geofences have been successfully removed")
            true
        } catch (e: Exception) {
            MinevelLogger.Loggers.e(e, "Exception occurred when removing geofences")
            // Any failure, including a failed await, is logged and reported as false rather than
            // thrown.
            false
        }
    }

    /**
     * Registers a list of circular geofences.
     *
     * @param geofences The list of circular geofences to be added.
     */
    suspend fun addGeofences(geofences: List<CircularGeofence>) {
        try {
            // An empty list returns before any PendingIntent is built or any request is sent.
            if (geofences.isEmpty()) {
                MinevelLogger.Loggers.e("Geofence array is empty, skip registering")
                return
            }
            val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
            val flag = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_MUTABLE
            // Request code 1 identifies the geofence broadcast
            val pendingIntent = PendingIntent.getBroadcast(context, 1, intent, flag)
            for (geofence in geofences) {
                // A geofence that fails conversion is skipped here, and toGeofence has already
                // logged the cause.
                val geofenceData = toGeofence(geofence) ?: continue
                val geofenceRequest = GeofencingRequest.Builder().apply {
                    // With INITIAL_TRIGGER_ENTER, a device already inside the region when it is
                    // registered gets an enter event right away.
                    this.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    this.addGeofences(listOf(geofenceData))
                }.build()

                // Only ApiException is caught per geofence; any other exception reaches the outer
                // catch and skips the geofences still left in the list.
                try {
                    val task = geofencingClient.addGeofences(geofenceRequest, pendingIntent)
                    if (task != null) {
                        task.await()
                        MinevelLogger.Loggers.d("Geofence: $geofenceData has been registered successfully")
                    } else {
                        MinevelLogger.Loggers.e("The task for adding geofences is null")
                    }
                } catch (e: ApiException) {
                    // For example, status GEOFENCE_TOO_MANY_GEOFENCES yields
                    // "GEOFENCE_TOO_MANY_GEOFENCES", while any status not listed here yields
                    // "GEOFENCE_UNKNOWN_ERROR".
                    val errorMessage = when(e.statusCode) {
                        GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> "GEOFENCE_SERVICE_NOT_AVAILABLE"
                        GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> "GEOFENCE_TOO_MANY_GEOFENCES"
                        GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> "GEOFENCE_TOO_MANY_PENDING_INTENTS"
                        GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION -> "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"
                        GeofenceStatusCodes.GEOFENCE_REQUEST_TOO_FREQUENT -> "GEOFENCE_REQUEST_TOO_FREQUENT"
                        else -> "GEOFENCE_UNKNOWN_ERROR"
                    }
                    MinevelLogger.Loggers.e(e,"Failed to add geofence: $errorMessage")
                    // Only ApiException failures are reported as events; a null task or a failed
                    // conversion is only logged.
                    reportRegisterFailure(geofence, errorMessage)
                }
            }
        } catch (e: Exception) {
            MinevelLogger.Loggers.e(e, "Failed to add geofences")
        }
    }

    /**
     * Converts a CircularGeofence to a Geofence.
     *
     * @param circularGeofence The circular geofence data.
     * @returns The converted Geofence or null if the conversion fails.
     */
    private fun toGeofence(circularGeofence: CircularGeofence): Geofence? {
        return try {
            Geofence.Builder().apply {
                // The numeric id becomes the request id, and registering a geofence with a request
                // id already in use replaces the earlier one.
                this.setRequestId(circularGeofence.id.toString())
                this.setCircularRegion(
                    circularGeofence.latitude,
                    circularGeofence.longitude,
                    circularGeofence.radius.toFloat()
                )
                this.setExpirationDuration(Geofence.NEVER_EXPIRE)
                // The geofence never expires and fires on both entering and leaving the region.
                this.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            }.build()
        } catch (e: Exception) {
            MinevelLogger.Loggers.e(e, "Exception occurred when converting CircularGeofence to Geofence")
            // Returning null lets addGeofences skip this geofence and go on with the others.
            null
        }
    }

    /**
     * Reports a failure to register a geofence.
     *
     * @param geofence The geofence that failed to register.
     * @param error The error message.
     */
    private fun reportRegisterFailure(geofence: CircularGeofence, error: String) {
        // JSONObject.put returns the same object, so the three fields are chained into one
        // payload.
        val params = JSONObject().apply {
            put("geofence_id", geofence.id)
                .put("geofence_name", geofence.name)
                .put("error", error)
        }
        CoreSdkManager.get().logEvent("geofence_register_failed", params)
    }
}
