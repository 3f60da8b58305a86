/*
 * Lets every module class switch its power one way, through the shared DeviceAPI instance.
 */
package com.rscja.deviceapi;

/**
 * Base class of the device classes: a module of the handheld, powered through DeviceAPI.
 */
public abstract class Device {
	/**
	 * Switches the module's power on or off.
	 */
	public void setPowerOn(boolean on) {
		DeviceAPI.getInstance().ModulePower(on);
	}
}
