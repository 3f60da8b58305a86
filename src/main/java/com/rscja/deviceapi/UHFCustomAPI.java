/*
 * Creates one shared instance on first use. It switches the module to report tamper states and
 * reads a tag either by single inventory or from the buffer. Decoding goes through
 * RFIDWithUHFUART.toTagInfo with withTamper true, so a tag whose answer carries the extra byte
 * reports true or false.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * Custom UHF commands: reads that report each tag's tamper state with its EPC.
 */
public class UHFCustomAPI {
	private static UHFCustomAPI single;

	private UHFCustomAPI() {
	}

	/**
	 * Synchronized so that threads asking for the instance at the same moment on first use still
	 * get one object.
	 */
	public static synchronized UHFCustomAPI getInstance() {
		if (single == null) {
			single = new UHFCustomAPI();
		}
		return single;
	}

	/**
	 * Asks the module to report the EPC and the tamper state of each tag.
	 * @return true when the module accepts
	 */
	public boolean setEPCAndTamperAlarm() {
		return DeviceAPI.getInstance().UHFSetEPCAndTamperMode() == 0;
	}

	/**
	 * @param single true: a single-tag inventory; false: the next tag from the buffer
	 * @return the tag with its tamper state, or null when there is none
	 */
	public UHFTAGInfo readTagEPCAndTamperAlarm(boolean single) {
		byte[] data = new byte[RFIDWithUHFUART.TAG_DATA_SIZE];
		int n = single ? DeviceAPI.getInstance().UHFInventorySingle(data)
				: DeviceAPI.getInstance().UHFReadTagFromBuffer(data);
		// When the module's answer has no byte after the EPC, tamper stays null even here.
		return RFIDWithUHFUART.toTagInfo(data, n, true);
	}
}
