package com.minevel.sdk.geofence;

import com.minevel.common.ICoreSdk;

/**
 * What a client reaches through the binder of GeofenceService.
 */
interface IGeofenceService {
    void setCoreSdk(ICoreSdk coreSdk);

    boolean isPlayServiceAvailable();

    void loadGeofences();

    /** apiResponse: JSON text holding geofencing.geofences[]. */
    void updateGeofences(String apiResponse);
}
