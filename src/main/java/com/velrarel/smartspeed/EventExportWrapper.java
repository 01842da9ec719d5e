/*
 * A mutable holder for one EventExport reference, which stays null until setEventExport is called.
 */
package com.velrarel.smartspeed;

import com.smartabase.api.v1.SmartabaseV1;

public class EventExportWrapper {
    private SmartabaseV1.EventExport eventExport;
    public void setEventExport(SmartabaseV1.EventExport ee)
    {
        eventExport = ee;
    }
    public SmartabaseV1.EventExport getEventExport()
    {
        return eventExport;
    }
}
