// Stand-in for Google Play Services (a device service, not rebuilt here): a finished task, with
// the members that kotlinx-coroutines-play-services' await() reads of one.
package com.google.android.gms.tasks

class Task<T>(private val value: T, val exception: Exception?) {
    /**
     * Always complete here, unlike Play Services.
     */
    val isComplete: Boolean
        get() = true

    val isCanceled: Boolean
        get() = false

    val result: T
        get() = if (exception == null) value else throw RuntimeException(exception)
}
