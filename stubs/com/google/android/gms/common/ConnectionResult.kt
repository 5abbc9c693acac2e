// Stand-in for Google Play Services (a device service, not rebuilt here): the result codes that
// the module reads.
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
