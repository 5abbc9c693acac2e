package com.minevel.common

import org.json.JSONObject

/**
 * Keeps the core SDK that the client handed in and forwards the module's events to it; before one
 * is handed in, a call is logged and dropped.
 */
class CoreSdkManager private constructor() {
    @Volatile
    private var coreSdk: ICoreSdk? = null

    fun updateCoreSdk(coreSdk: ICoreSdk?) {
        this.coreSdk = coreSdk
    }

    fun logEvent(name: String, params: JSONObject? = null) {
        // Read once into a local, so a null handed in between the check and the call never reaches
        // sdk.logEvent.
        val sdk = coreSdk
        if (sdk == null) {
            MinevelLogger.w("No core SDK, drop event: %s", name)
            return
        }
        // Params cross as the JSON's string; null stays null.
        sdk.logEvent(name, params?.toString())
    }

    fun flush() {
        val sdk = coreSdk
        if (sdk == null) {
            MinevelLogger.w("No core SDK, drop flush")
            return
        }
        sdk.flush()
    }

    companion object {
        private val instance = CoreSdkManager()

        @JvmStatic
        fun get(): CoreSdkManager = instance
    }
}
