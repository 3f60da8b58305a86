/*
 * Reads UHF tags through DeviceAPI. Each read fills a 64-byte buffer, takes the count of bytes
 * DeviceAPI returns and hands both to toTagInfo, which turns the length-prefixed EPC into
 * upper-case hex. UHFCustomAPI decodes with the same toTagInfo but passes withTamper true. The
 * reads and setEPCMode are synchronized on the instance.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

import java.util.Arrays;

/**
 * The UHF RFID reader module on the handheld's serial port.
 */
public class RFIDWithUHFUART {
	/**
	 * The module answers a read with the EPC's length in bytes, the EPC and, in tamper-alarm
	 * mode, one tamper byte (1 tampered, 0 intact). EPCs are at most 62 bytes.
	 */
	static final int TAG_DATA_SIZE = 64;

	protected RFIDWithUHFUART() {
	}

	/**
	 * Builds the tag from the module's answer of n bytes.
	 * @param withTamper whether the tamper byte is read too
	 * @return null when n shows no tag
	 */
	static UHFTAGInfo toTagInfo(byte[] data, int n, boolean withTamper) {
		if (n <= 0) {
			return null;
		}
		// The & 0xFF mask keeps the length between 0 and 255, never negative. For data {4, E2, 80,
		// 11, 70, 1} with n = 6 and withTamper set, the EPC is "E2801170" and tamper is true.
		int epcLength = data[0] & 0xFF;
		String epc = StringUtility.bytes2HexString2(Arrays.copyOfRange(data, 1, 1 + epcLength), epcLength);
		Boolean tamper = null;
		// The tamper byte is read only when the answer runs past the EPC; with n equal to
		// epcLength + 1 it stays null.
		if (withTamper && n > epcLength + 1) {
			tamper = data[epcLength + 1] == 1;
		}
		return new UHFTAGInfo(epc, tamper);
	}

	/**
	 * Releases the module.
	 */
	public boolean free() {
		// Any nonzero result from UHFFree gives false.
		return DeviceAPI.getInstance().UHFFree() == 0;
	}

	/**
	 * @return the tag in the field, or null when there is none
	 */
	public synchronized UHFTAGInfo inventorySingleTag() {
		byte[] data = new byte[TAG_DATA_SIZE];
		return toTagInfo(data, DeviceAPI.getInstance().UHFInventorySingle(data), false);
	}

	/**
	 * @return the next tag from the module's buffer, or null when it is empty
	 */
	public synchronized UHFTAGInfo readTagFromBuffer() {
		byte[] data = new byte[TAG_DATA_SIZE];
		return toTagInfo(data, DeviceAPI.getInstance().UHFReadTagFromBuffer(data), false);
	}

	/**
	 * Asks the module to report EPCs only.
	 */
	public synchronized boolean setEPCMode() {
		return DeviceAPI.getInstance().UHFSetEPCMode() == 0;
	}
}
