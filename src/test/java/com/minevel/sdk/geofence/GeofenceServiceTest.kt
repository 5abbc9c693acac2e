/*
 * Checks GeofenceService as a bound client sees it. It covers handing over the core SDK, Play
 * Services availability, and storing and registering geofences from a response or from the stored
 * file. Most tests bind through bindGeofenceService and wait for geofence_updated. The
 * failure-path tests instead build GeofenceManager with a hand-made GeofencingClient and run
 * GeofenceUpdateJob directly under runBlocking. Registrations are counted from the Minevel log
 * lines that Robolectric's ShadowLog keeps.
 */
package com.minevel.sdk.geofence

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.Task
import com.minevel.common.CoreSdkManager
import com.minevel.sdk.geofence.RecordingCoreSdk.Companion.FLUSH
import geofence.CircularGeofence
import geofence.GeofenceManager
import geofence.GeofenceStorage
import geofence.GeofenceUpdateJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GeofenceServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val coreSdk = RecordingCoreSdk()
    private val storage = GeofenceStorage(context)
    private val office = CircularGeofence(8, "Office", 25.04, 121.57, 150)

    /**
     * The count is one per geofence that the module logs as registered, read from the log tag
     * Minevel.
     */
    private fun registrations() =
        ShadowLog.getLogsForTag("Minevel").count { it.msg.endsWith("has been registered successfully") }

    @Test
    fun bindGivesTheBinderOnlyForItsActionAndTheCoreSdkGetsTheModuleEvents() {
        val service = bindGeofenceService(context, coreSdk)
        // Binding passes coreSdk on to CoreSdkManager, so events sent through the manager reach
        // it, with params turned into a JSON string.
        CoreSdkManager.get().logEvent("geofence_test", JSONObject().put("geofence_id", 7))
        CoreSdkManager.get().flush()
        assertEquals(listOf("geofence_test" to """{"geofence_id":7}""", FLUSH to null), coreSdk.calls)

        val created = Robolectric.setupService(GeofenceService::class.java)
        // onBind returns a binder only for the bind action; another action, an empty intent and
        // null each give null.
        assertNull(created.onBind(Intent("com.minevel.sdk.geofence.OTHER")))
        assertNull(created.onBind(Intent()))
        assertNull(created.onBind(null))

        // Once the core SDK is set to null, the manager logs and drops both calls, so the record
        // count stays at 2.
        service.setCoreSdk(null)
        CoreSdkManager.get().logEvent("geofence_test")
        CoreSdkManager.get().flush()
        assertEquals(2, coreSdk.calls.size)
    }

    @Test
    fun playServicesIsAvailableOnlyWhereItIsInstalled() {
        val service = bindGeofenceService(context, coreSdk)
        // The availability check is false until the Play Services package is installed.
        assertFalse(service.isPlayServiceAvailable())
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertTrue(service.isPlayServiceAvailable())
    }

    @Test
    fun updateStoresAndRegistersTheGoodGeofencesAndSkipsABadOne() {
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        bindGeofenceService(context, coreSdk).updateGeofences(
            """{"geofencing":{"geofences":[${HOME.toJson()},{"id":9,"name":"No radius","latitude":1,"longitude":2},${office.toJson()}]}}"""
        )
        coreSdk.waitUntil { "geofence_updated" in it }
        assertEquals(listOf(HOME, office), storage.loadGeofences())
        assertEquals(2, registrations())
        assertEquals(listOf("geofence_updated"), coreSdk.names())
    }

    @Test
    fun aGeofenceRefusedForWantOfLocationPermissionIsReported() {
        // No permission is granted, so addGeofences fails with code 1004. That code is reported by
        // its name, with the geofence's id and name. geofence_updated is still logged, and nothing
        // counts as registered.
        bindGeofenceService(context, coreSdk).updateGeofences(RESPONSE)
        coreSdk.waitUntil { "geofence_updated" in it }
        assertEquals(
            listOf("""{"geofence_id":7,"geofence_name":"Home","error":"GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION"}"""),
            coreSdk.params("geofence_register_failed")
        )
        assertEquals(0, registrations())
    }

    @Test
    fun aResponseWithoutGeofencingChangesNothingAndOneWithoutGeofencesClearsThem() {
        storage.saveGeofences(listOf(HOME))
        val service = bindGeofenceService(context, coreSdk)
        // A response without a top-level "geofencing" and a null response both leave the stored
        // Home untouched.
        service.updateGeofences("""{"geofences":[${office.toJson()}]}""")
        service.updateGeofences(null)
        assertEquals(listOf(HOME), storage.loadGeofences())

        // A "geofencing" object without a geofences array clears storage and still logs
        // geofence_updated.
        service.updateGeofences("""{"geofencing":{}}""")
        assertEquals(emptyList<CircularGeofence>(), storage.loadGeofences())
        coreSdk.waitUntil { "geofence_updated" in it }
        assertEquals(listOf("geofence_updated"), coreSdk.names())
    }

    @Test
    fun aFailedRemovalKeepsTheOldRegistrationAndLogsNoUpdate() {
        bindGeofenceService(context, coreSdk)
        val added = mutableListOf<GeofencingRequest>()
        // This client records each add but fails every removal with GEOFENCE_NOT_AVAILABLE.
        val client = object : GeofencingClient {
            override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent) =
                Task<Void?>(null, null).also { added.add(request) }

            override fun removeGeofences(pendingIntent: PendingIntent) =
                Task<Void?>(null, ApiException(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))
        }
        val service = Robolectric.setupService(GeofenceService::class.java)
        val manager = GeofenceManager(service, client, Dispatchers.IO, GeofenceStorage(service))
        // The job removes before it adds, so the failed removal stops it: nothing is added and no
        // geofence_updated is logged.
        runBlocking { GeofenceUpdateJob(manager, listOf(HOME)).run() }
        assertEquals(emptyList<GeofencingRequest>(), added)
        assertEquals(emptyList<String>(), coreSdk.names())
    }

    @Test
    fun belowAndroidSALaterUpdateRemovesWithTheRegisteredPendingIntentAndLeavesItLive() {
        // Setting SDK_INT to R (API 30) makes the module take its pre-Android-S path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        val added = mutableListOf<PendingIntent>()
        val removed = mutableListOf<PendingIntent>()
        val client = object : GeofencingClient {
            override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent) =
                Task<Void?>(null, null).also { added.add(pendingIntent) }

            override fun removeGeofences(pendingIntent: PendingIntent) =
                Task<Void?>(null, null).also { removed.add(pendingIntent) }
        }
        val service = Robolectric.setupService(GeofenceService::class.java)
        val manager = GeofenceManager(service, client, Dispatchers.IO, GeofenceStorage(service))
        runBlocking { GeofenceUpdateJob(manager, listOf(HOME)).run() }
        runBlocking { GeofenceUpdateJob(manager, listOf(office)).run() }
        // Each job removes once before adding, so removed[1] belongs to the second job. It is the
        // very PendingIntent that the first job registered, and it was not cancelled.
        assertSame(added[0], removed[1])
        assertFalse(shadowOf(added[0]).isCanceled)
    }

    @Test
    fun reloadRegistersTheStoredGeofencesButABadEntryAndDoesNothingWithoutAFile() {
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        val service = bindGeofenceService(context, coreSdk)
        // No geofence file exists yet, so this reload logs nothing, which is why only one
        // geofence_updated is expected below.
        service.loadGeofences()

        // The second stored entry lacks latitude, longitude and radius, so only Home is
        // registered, giving 1.
        File(context.filesDir, "minevel_geofences.json").writeText("""[${HOME.toJson()},{"id":8,"name":"Office"}]""")
        service.loadGeofences()
        coreSdk.waitUntil { "geofence_updated" in it }
        assertEquals(listOf("geofence_updated"), coreSdk.names())
        assertEquals(1, registrations())
    }
}
