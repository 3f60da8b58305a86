/*
 * STAND-IN, not the driver. On the handheld, DeviceAPI is the native driver of its modules;
 * these machines have neither, so this plain class plays the thermal printer and the UHF reader
 * module for the tests and the example. Only the members the library calls, and what the host
 * sets and sees, are here.
 */
package com.rscja.deviceapi;

import com.rscja.utility.StringUtility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceAPI {
	private static final DeviceAPI single = new DeviceAPI();

	private boolean powerOn = false;

	// The printer: its serial port, what it took in, in order, and what it has to say.
	private boolean printerOpen = false;
	private int printerBaudrate = 0;
	private boolean outOfPaper = false;
	private final ByteArrayOutputStream printerInput = new ByteArrayOutputStream();
	private final ArrayDeque<Byte> printerOutput = new ArrayDeque<Byte>();

	// The UHF module: the tags in its field (EPC to tamper state) and its buffer of EPCs.
	private final Map<String, Boolean> tagsInField = new LinkedHashMap<String, Boolean>();
	private final ArrayDeque<String> tagBuffer = new ArrayDeque<String>();
	private boolean tamperMode = false;

	public static DeviceAPI getInstance() {
		return single;
	}

	/**
	 * Switches the power of the module on the expansion port.
	 * @return 0
	 */
	public synchronized int ModulePower(boolean on) {
		powerOn = on;
		return 0;
	}

	/**
	 * Opens the printer's serial port at the given baud rate.
	 * @return 0
	 */
	public synchronized int PrinterInit(String device, String uart, int baudrate) {
		printerOpen = true;
		printerBaudrate = baudrate;
		return 0;
	}

	/**
	 * Reopens the printer's port at another baud rate.
	 * @return 0, or -1 when the printer was not initialised
	 */
	public synchronized int PrinterSerialPortOpen(String device, String uart, int baudrate) {
		if (!printerOpen) {
			return -1;
		}
		printerBaudrate = baudrate;
		return 0;
	}

	/**
	 * Closes the printer's port.
	 * @return 0, or -1 when it was not initialised
	 */
	public synchronized int PrinterFree(String device) {
		if (!printerOpen) {
			return -1;
		}
		printerOpen = false;
		printerBaudrate = 0;
		printerOutput.clear();
		return 0;
	}

	/**
	 * The printer takes the first length bytes in. It answers the status query 10 04 05 with its
	 * status byte: 0 when fine, bit 2 set while out of paper.
	 * @return length, or -1 when the port is closed
	 */
	public synchronized int PrinterSend(byte[] data, int length) {
		if (!printerOpen) {
			return -1;
		}
		printerInput.write(data, 0, length);
		if (length == 3 && data[0] == 0x10 && data[1] == 0x04 && data[2] == 0x05) {
			printerOutput.add((byte) (outOfPaper ? 0x04 : 0x00));
		}
		return length;
	}

	/**
	 * Hands out at most length bytes of what the printer has to say.
	 * @return their count, 0 when it has nothing to say
	 */
	public synchronized int PrinterReceive(byte[] data, int length) {
		int n = 0;
		while (n < length && !printerOutput.isEmpty()) {
			data[n++] = printerOutput.poll();
		}
		return n;
	}

	public synchronized int PrinterSendAndReceive(byte[] send, int sendLength, byte[] receive, int receiveLength) {
		int n = PrinterSend(send, sendLength);
		if (n < 0) {
			return n;
		}
		return PrinterReceive(receive, receiveLength);
	}

	/**
	 * The module answers reads with the EPC only.
	 * @return 0
	 */
	public synchronized int UHFSetEPCMode() {
		tamperMode = false;
		return 0;
	}

	/**
	 * The module answers reads with the EPC and the tamper state.
	 * @return 0
	 */
	public synchronized int UHFSetEPCAndTamperMode() {
		tamperMode = true;
		return 0;
	}

	/**
	 * Releases the module, which keeps its mode.
	 * @return 0
	 */
	public synchronized int UHFFree() {
		return 0;
	}

	/**
	 * Inventories one tag in the field.
	 * @return the answer's length (see answerTag), or -1 when no tag is in the field
	 */
	public synchronized int UHFInventorySingle(byte[] data) {
		if (tagsInField.isEmpty()) {
			return -1;
		}
		return answerTag(tagsInField.keySet().iterator().next(), data);
	}

	/**
	 * Hands out the next tag of the buffer, each tag that came into the field once.
	 * @return the answer's length (see answerTag), or -1 when the buffer is empty
	 */
	public synchronized int UHFReadTagFromBuffer(byte[] data) {
		String epc = tagBuffer.poll();
		if (epc == null) {
			return -1;
		}
		return answerTag(epc, data);
	}

	/**
	 * Writes the EPC's length in bytes, the EPC and, in tamper-alarm mode, the tamper byte (1
	 * tampered, 0 intact).
	 */
	private int answerTag(String epc, byte[] data) {
		byte[] epcBytes = StringUtility.hexString2Bytes(epc);
		data[0] = (byte) epcBytes.length;
		System.arraycopy(epcBytes, 0, data, 1, epcBytes.length);
		int n = 1 + epcBytes.length;
		if (tamperMode) {
			data[n++] = (byte) (tagsInField.get(epc) ? 1 : 0);
		}
		return n;
	}

	// What the host sets and sees.

	public synchronized boolean isPowerOn() {
		return powerOn;
	}

	/** @return the baud rate the printer's port is open at, 0 while closed */
	public synchronized int printerBaudrate() {
		return printerBaudrate;
	}

	/** @return every byte the printer took in, in order */
	public synchronized byte[] printerReceived() {
		return printerInput.toByteArray();
	}

	public synchronized void setOutOfPaper(boolean outOfPaper) {
		this.outOfPaper = outOfPaper;
	}

	/** Brings a tag into the reader's field and its buffer. */
	public synchronized void putTag(String epc, boolean tampered) {
		tagsInField.put(epc, tampered);
		tagBuffer.add(epc);
	}

	/** Takes every tag out of the field and the buffer. */
	public synchronized void clearTags() {
		tagsInField.clear();
		tagBuffer.clear();
	}
}
