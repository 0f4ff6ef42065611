/*
 * Stand-in for the handset's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves. There is no vibration motor here, so a shake does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int freq, long duration)
	{
	}
}
