package com.minevel.sdk.geofence

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.minevel.common.ICoreSdk
import geofence.CircularGeofence
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Collections

const val BIND_ACTION = "com.minevel.sdk.geofence.GeofenceService_BIND"
const val RESPONSE =
    """{"geofencing":{"geofences":[{"id":7,"name":"Home","latitude":25.03,"longitude":121.56,"radius":200}]}}"""
val HOME = CircularGeofence(7, "Home", 25.03, 121.56, 200)

/**
 * Binds GeofenceService as a client does, through the action that the manifest declares, and hands
 * it the core SDK.
 */
fun bindGeofenceService(context: Context, coreSdk: ICoreSdk): IGeofenceService {
    val intent = Intent(BIND_ACTION).setPackage(context.packageName)
    // The class comes from the manifest's intent filter, so a missing filter fails here at the !!.
    val serviceClass = Class.forName(context.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.setupService(serviceClass as Class<Service>)
    return IGeofenceService.Stub.asInterface(service.onBind(intent)).apply { setCoreSdk(coreSdk) }
}

/** The core SDK as a client hands it in: records each event's name and params, and each flush. */
open class RecordingCoreSdk : ICoreSdk.Stub() {
    /**
     * Synchronized because calls arrive on other threads while the test reads them; names() and
     * params() lock it while copying.
     */
    val calls: MutableList<Pair<String, String?>> = Collections.synchronizedList(mutableListOf())

    override fun logEvent(name: String, params: String?) {
        calls.add(name to params)
    }

    override fun flush() {
        calls.add(FLUSH to null)
    }

    fun names() = synchronized(calls) { calls.map { it.first } }

    fun params(name: String) = synchronized(calls) { calls.filter { it.first == name }.map { it.second } }

    /** Idles the main looper until the recorded names pass the check, for at most ten seconds. */
    fun waitUntil(check: (List<String>) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check(names())) {
            assertTrue("timed out; calls: ${names()}", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeps between idles so work on other threads can post to the main looper.
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * A name no event uses, so a flush is counted apart from events.
         */
        const val FLUSH = "(flush)"
    }
}
