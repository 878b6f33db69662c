/*
 * Mutable holder pairing a device MAC address with a device name; the fields are public, so direct
 * writes and the setters change the same state the getters return.
 */
package com.aldarex.c2sio.structs;

public class C2SReader
{
    public String deviceMacAddress;
    public String deviceName;

    public C2SReader(String deviceMacAddress, String deviceName)
    {
        this.deviceMacAddress = deviceMacAddress;
        this.deviceName = deviceName;
    }

    public String getDeviceMacAddress()
    {
        return deviceMacAddress;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceMacAddress(String deviceMacAddress)
    {
        this.deviceMacAddress = deviceMacAddress;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }
}
