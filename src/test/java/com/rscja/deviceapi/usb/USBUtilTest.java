/*
 * Tests USBUtil against devices attached through ShadowReaderUsbDeviceConnection. The tests there
 * grant or withhold permission, make the interface claim fail, queue a reply to the next packet
 * and push packets to the host. Before each test a device with ids 0x1234/0x5678, 64-byte packets
 * and permission granted is attached, USBUtil is initialised and key presses are collected in
 * keys. closePort runs after each test so that no open port or reader thread carries into the
 * next. Key callbacks arrive through the main looper, which awaitKeys idles.
 */
package com.rscja.deviceapi.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.ShadowReaderUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class USBUtilTest {
	/**
	 * Two key frames that differ in their first two bytes and carry key bytes 1 and 2.
	 */
	private static final byte[] KEY_1 = {(byte) 0xC8, (byte) 0x8C, 0x00, 0x09, (byte) 0xE6, 0x01, (byte) 0xEE, 0x0D, 0x0A};
	private static final byte[] KEY_2_A55A = {(byte) 0xA5, 0x5A, 0x00, 0x09, (byte) 0xE6, 0x02, (byte) 0xED, 0x0D, 0x0A};

	private final Context context = RuntimeEnvironment.getApplication();
	private final USBUtil usb = new USBUtil();
	private final List<Integer> keys = new ArrayList<Integer>();
	private UsbDevice device;

	@Before
	public void attachReader() {
		device = ShadowReaderUsbDeviceConnection.attach(context, 0x1234, 0x5678, 64, true);
		usb.init(context);
		usb.setKeyEventCallback(keys::add);
	}

	@After
	public void closePort() {
		usb.closeport();
	}

	/** Runs the main looper until the callback has had count keys, for 2 s at most. */
	private void awaitKeys(int count) throws InterruptedException {
		// 40 rounds of 50 ms give 2 s. It asserts nothing itself, so each caller checks keys
		// afterwards.
		for (int i = 0; i < 40 && keys.size() < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void findsAttachedDevicesByIds() {
		assertEquals(Arrays.asList(device), usb.getDeviceList(context));
		assertSame(device, usb.getUsbDevice(0x1234, 0x5678));
		// A product id that no attached device has gives null.
		assertNull(usb.getUsbDevice(0x1234, 0x9999));
	}

	@Test
	public void openPortAsksPermissionThenOpensAndClosePortReturnsDevice() {
		UsbDevice locked = ShadowReaderUsbDeviceConnection.attach(context, 0x1234, 0x5678, 64, false);
		// Without permission, openPort asks for it and returns 1, and the port stays closed, so
		// send returns -10001.
		assertEquals(1, usb.openPort(locked));
		assertEquals(-10001, usb.send(new byte[] {1}));
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(locked, true);
		// After permission is granted the port opens with 0, and opening it again while open also
		// returns 0.
		assertEquals(0, usb.openPort(locked));
		assertEquals(0, usb.openPort(locked));
		// closeport hands back the device it closed the first time, then null; openPort(null)
		// gives -1.
		assertSame(locked, usb.closeport());
		assertNull(usb.closeport());
		assertEquals(-1, usb.openPort(null));
	}

	@Test
	public void openPortAfterAFailedClaimConnectsAgain() {
		ShadowReaderUsbDeviceConnection.holdInterface(true);
		// A failed claim gives -1. After the claim is released, the next openPort connects afresh
		// and a send goes through with 64 bytes.
		assertEquals(-1, usb.openPort(device));
		ShadowReaderUsbDeviceConnection.holdInterface(false);
		assertEquals(0, usb.openPort(device));
		assertEquals(64, usb.send(new byte[] {1}));
	}

	@Test
	public void reopenedPortHasOneReader() throws InterruptedException {
		usb.openPort(device);
		usb.closeport();
		usb.openPort(device);
		// The 500 ms lets the first reader thread end; after an open, close and open, only one
		// thread nested in USBUtil may still be alive.
		Thread.sleep(500);
		int readers = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == USBUtil.class && thread.isAlive()) {
				readers++;
			}
		}
		assertEquals(1, readers);
	}

	@Test
	public void sendPadsToPacketAndSendAndReceiveReturnsReply() {
		// The codes are -10001 for a closed port, -10002 for null data and -10003 for more than 64
		// bytes. Three bytes are padded with zeros to a 64-byte packet, and send returns 64.
		assertEquals(-10001, usb.send(new byte[] {1}));
		usb.openPort(device);
		assertEquals(-10002, usb.send(null));
		assertEquals(-10003, usb.send(new byte[65]));
		assertEquals(64, usb.send(new byte[] {1, 2, 3}));
		byte[] packet = new byte[64];
		packet[0] = 1;
		packet[1] = 2;
		packet[2] = 3;
		assertArrayEquals(packet, ShadowReaderUsbDeviceConnection.receivedFromHost().get(0));

		byte[] reply = {(byte) 0xBB, 0x01, 0x4F, 0x4B, 0x0D, 0x0A};
		// sendAndReceive returns the queued reply, and null once no reply waits for the next
		// packet.
		ShadowReaderUsbDeviceConnection.replyToNext(reply);
		assertArrayEquals(reply, usb.sendAndReceive(new byte[] {(byte) 0xBB, 0x00, 0x22}, false));
		assertNull(usb.sendAndReceive(new byte[] {(byte) 0xBB, 0x00, 0x23}, false));
	}

	@Test
	public void receiveReturnsTheNextInPacket() throws InterruptedException {
		usb.openPort(device);
		final AtomicReference<byte[]> received = new AtomicReference<byte[]>();
		// receive blocks, so it runs on a thread of its own while the test feeds it a packet.
		Thread thread = new Thread() {
			@Override
			public void run() {
				received.set(usb.receive());
			}
		};
		thread.start();
		byte[] packet = Arrays.copyOf(KEY_1, 64);
		ShadowUsbDeviceConnection connection = Shadow.extract(usb.usbConnection);
		for (boolean sent = false; !sent; ) {
			try {
				// writeIncomingData throws IllegalStateException until receive has queued its
				// request, so the write is retried every 5 ms.
				connection.writeIncomingData(packet);
				sent = true;
			} catch (IllegalStateException requestNotYetQueued) {
				Thread.sleep(5);
			}
		}
		thread.join(2000);
		assertArrayEquals(packet, received.get());
		// The packet that receive returned is still parsed for keys and gives key 1.
		awaitKeys(1);
		assertEquals(Arrays.asList(1), keys);
	}

	@Test
	public void keyFramesFromTheDeviceCallOnKeyDown() throws InterruptedException {
		usb.openPort(device);
		ShadowReaderUsbDeviceConnection.sendToHost(KEY_1);
		awaitKeys(1);
		ShadowReaderUsbDeviceConnection.sendToHost(KEY_2_A55A);
		awaitKeys(2);
		// With byte 6 altered the frame must give no key; awaitKeys(3) just runs out its 2 s
		// before the check.
		byte[] badCheck = KEY_1.clone();
		badCheck[6] = (byte) 0xEF;
		ShadowReaderUsbDeviceConnection.sendToHost(badCheck);
		awaitKeys(3);
		assertEquals(Arrays.asList(1, 2), keys);
	}

	@Test
	public void keyFrameParserRules() {
		byte[] noiseThenFrame = new byte[KEY_1.length + 3];
		noiseThenFrame[0] = 0x0D;
		noiseThenFrame[1] = (byte) 0xC8;
		System.arraycopy(KEY_1, 0, noiseThenFrame, 3, KEY_1.length);
		byte[] twoFrames = new byte[KEY_1.length + KEY_2_A55A.length];
		System.arraycopy(KEY_2_A55A, 0, twoFrames, 0, KEY_2_A55A.length);
		System.arraycopy(KEY_1, 0, twoFrames, KEY_2_A55A.length, KEY_1.length);
		byte[] key3 = {(byte) 0xC8, (byte) 0x8C, 0x00, 0x09, (byte) 0xE6, 0x03, (byte) 0xEC, 0x0D, 0x0A};

		// These four buffers must give exactly keys 1 then 2. Key byte 3 and a frame missing its
		// last byte give nothing. The frame after the noise bytes is still found, and the buffer
		// of two frames gives only its first key, 2.
		usb.getKeyData(noiseThenFrame);
		usb.getKeyData(twoFrames);
		usb.getKeyData(key3);
		usb.getKeyData(Arrays.copyOf(KEY_1, KEY_1.length - 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(1, 2), keys);
	}

	@Test
	public void detachBroadcastClosesThePort() {
		usb.openPort(device);
		// A detach broadcast for the open device closes the port: send then returns -10001 and
		// closeport has nothing left to return.
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-10001, usb.send(new byte[] {1}));
		assertNull(usb.closeport());
	}
}
