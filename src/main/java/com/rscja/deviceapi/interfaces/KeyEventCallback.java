package com.rscja.deviceapi.interfaces;

/**
 * Receives the trigger-key presses of a USB device.
 */
public interface KeyEventCallback {
	/**
	 * @param keyCode the key byte of the key frame (1 or 2)
	 */
	void onKeyDown(int keyCode);
}
