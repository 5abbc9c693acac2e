// Stand-in for Google Play Services (a device service, not rebuilt here): a failed call, with its
// status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode")
