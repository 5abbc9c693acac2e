// Stand-in for Google Play Services (a device service, not rebuilt here): Play Services is
// available when its package is installed on the device.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {

    /**
     * Only installation counts here; Play Services also checks version.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(PACKAGE_NAME, 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
    }

    companion object {
        private const val PACKAGE_NAME = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
