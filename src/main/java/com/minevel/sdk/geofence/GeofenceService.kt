/*
 * Gives bound clients a binder with four calls: hand over a core SDK instance, check Google Play
 * Services, load stored geofences, and apply geofences parsed from a JSON API response. Both
 * geofence paths run GeofenceUpdateJob on a coroutine using the GeofenceManager's dispatcher. Only
 * the JSON path saves its list back to storage.
 */
package com.minevel.sdk.geofence

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.minevel.common.MinevelLogger
import com.minevel.common.CoreSdkManager
import com.minevel.common.ICoreSdk
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import geofence.CircularGeofence
import geofence.GeofenceManager
import geofence.GeofenceStorage
import geofence.GeofenceUpdateJob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GeofenceService : Service() {
    @JvmField
    val binder = object: IGeofenceService.Stub() {
        override fun setCoreSdk(coreSdk: ICoreSdk?) {
            // 將 Core 設置到 CoreSdkManager
            CoreSdkManager.get().updateCoreSdk(coreSdk)
        }

        override fun isPlayServiceAvailable(): Boolean {
            // Check whether Google Play Services are available
            val googleApi = GoogleApiAvailability.getInstance()
            val errorCode = googleApi.isGooglePlayServicesAvailable(this@GeofenceService)
            // Any status other than SUCCESS counts as unavailable, including ones the user could
            // resolve.
            return (errorCode == ConnectionResult.SUCCESS)
        }

        override fun loadGeofences() {
            MinevelLogger.d("load geofences")
            val geofences = GeofenceStorage(this@GeofenceService).loadGeofences()
            // A null result from storage starts no job, but a non-null list is passed on even if
            // it is empty.
            if (geofences != null) {
                val manager = GeofenceManager(this@GeofenceService)
                CoroutineScope(manager.dispatcher).launch {
                    GeofenceUpdateJob(manager, geofences).run()
                }
            }
        }

        override fun updateGeofences(apiResponse: String?) {
            MinevelLogger.d("update geofences: %s", apiResponse)

            val manager = GeofenceManager(this@GeofenceService)
            // A null response becomes an empty object and returns early at the next check.
            // Malformed non-null text makes JSONObject throw out of this method, since only
            // per-item parsing is caught.
            val jsonObject = if (apiResponse == null) JSONObject() else JSONObject(apiResponse)
            val geofencingConfig = jsonObject.optJSONObject("geofencing")
            if (geofencingConfig == null) {
                return
            }

            // With no geofences array, an empty list is still sent to the job and saved.
            val jsonGeofences: JSONArray = geofencingConfig.optJSONArray("geofences") ?: JSONArray()

            val geofences = mutableListOf<CircularGeofence>()
            for (i in 0 until jsonGeofences.length()) {
                try {
                    val geofencingItem = jsonGeofences.getJSONObject(i)
                    val geofence = CircularGeofence(
                        geofencingItem.getInt("id"),
                        geofencingItem.getString("name"),
                        geofencingItem.getDouble("latitude"),
                        geofencingItem.getDouble("longitude"),
                        geofencingItem.getInt("radius")
                    )
                    geofences.add(geofence)
                } catch (ex: JSONException) {
                    MinevelLogger.e(ex, "Failed to parse json to circular geofence")
                }
            }

            CoroutineScope(manager.dispatcher).launch {
                GeofenceUpdateJob(manager, geofences).run()
            }
            // The save is called right after launch, without waiting for the job to finish.
            manager.geofenceStorage.saveGeofences(geofences)
        }
    }

    /**
     * Return the communication channel to the service. May return null if
     * clients can not bind to the service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        // Only this exact action gets the binder; a null intent or any other action gets null.
        if ("com.minevel.sdk.geofence.GeofenceService_BIND" == intent?.action) {
            MinevelLogger.d("onBind")
            return binder
        } else {
            MinevelLogger.d("bind but invalid action: %s", intent?.action)
            return null
        }
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    override fun onCreate() {
        super.onCreate()
        MinevelLogger.d("onCreate")
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        MinevelLogger.d("onDestroy")
    }
}
