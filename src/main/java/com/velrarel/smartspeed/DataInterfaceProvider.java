/*
 * Holds one replaceable data interface. getDataInterface returns null until setDataInterface is
 * called, and each later set replaces the previous one.
 */
package com.velrarel.smartspeed;

public class DataInterfaceProvider {
    private ISmartSpeedDataInterface dataInterface;
    public DataInterfaceProvider()
    {

    }

    public ISmartSpeedDataInterface getDataInterface() {
        return dataInterface;
    }

    public void setDataInterface(ISmartSpeedDataInterface dataInterface) {
        this.dataInterface = dataInterface;
    }
}
