/*
 * Holds an unchangeable set of three values: the running handheld's Build.MODEL, a serial port
 * path and an opening baud rate. The only factory is the printer's, with /dev/ttyS1 at 9600, and
 * Build.MODEL is read each time it is called.
 */
package com.rscja.deviceapi;

import android.os.Build;

/**
 * Where a module is found: the handheld's model, the module's serial port and the baud rate the
 * port first opens at.
 */
public class DeviceConfiguration {
	private final String deviceName;
	private final String uart;
	private final int baudrate;

	private DeviceConfiguration(String deviceName, String uart, int baudrate) {
		this.deviceName = deviceName;
		this.uart = uart;
		this.baudrate = baudrate;
	}

	/**
	 * The thermal printer: it answers at 9600 baud until init switches it to 115200.
	 */
	public static DeviceConfiguration builderPrinterConfiguration() {
		return new DeviceConfiguration(Build.MODEL, "/dev/ttyS1", 9600);
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getUart() {
		return uart;
	}

	public int getBaudrate() {
		return baudrate;
	}
}
