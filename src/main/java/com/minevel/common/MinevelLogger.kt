package com.minevel.common

import android.util.Log

/**
 * The SDK's log: each message is the format applied to its args, written to android.util.Log.
 * Called both as MinevelLogger.d(...) and MinevelLogger.Loggers.d(...).
 */
class MinevelLogger {
    companion object Loggers {
        private const val TAG = "Minevel"

        fun d(format: String, vararg args: Any?) {
            // Kotlin's String.format throws IllegalFormatException when args don't fit the
            // specifiers, and a stray % with no args throws too.
            Log.d(TAG, format.format(*args))
        }

        fun w(format: String, vararg args: Any?) {
            Log.w(TAG, format.format(*args))
        }

        fun w(throwable: Throwable, format: String, vararg args: Any?) {
            Log.w(TAG, format.format(*args), throwable)
        }

        fun e(format: String, vararg args: Any?) {
            Log.e(TAG, format.format(*args))
        }

        fun e(throwable: Throwable, format: String, vararg args: Any?) {
            Log.e(TAG, format.format(*args), throwable)
        }
    }
}
