/*
 * Receives the EventExport parsed from a successful GET reply.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

public interface ValdGetSuccessCallback {
    void onSuccess(SmartabaseV1.EventExport exportResult);
}
