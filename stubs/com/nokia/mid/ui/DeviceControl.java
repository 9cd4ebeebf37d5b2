// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the backlight is a
// device, so setting it does nothing here.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights( int num, int level )
    {}
}
