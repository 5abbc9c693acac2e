package com.minevel.common;

/**
 * The core SDK, handed in by the client: takes the module's analytics events and flushes them.
 */
interface ICoreSdk {
    /** params: the event's parameters as JSON text, or null. */
    void logEvent(String name, String params);

    void flush();
}
