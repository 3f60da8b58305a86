/*
 * Manages one USB device connection through Android's UsbManager and delivers the device's replies
 * and key presses. init stores the context and manager, and openPort claims interface 0, picks its
 * IN and OUT endpoints and starts a background thread. That thread bulk-reads packets, scans each
 * one for a key frame posted to the main-thread handler, and appends the bytes to a bounded queue.
 * sendAndReceive writes a padded packet, then waits on that queue until a CR LF-ended frame
 * arrives. closeport stops the thread, unregisters the broadcast receiver and releases the
 * connection; openPort returns 1 while permission is pending, so it must be called again once
 * permission is granted.
 */
package com.rscja.deviceapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.utility.StringUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class USBUtil {
	private Context context;
	private UsbManager usbManager;

	private String TAG = "DeviceAPI_USBUtil";
	/**
	 * A non-null value means the port is open; openPort returns 0 early while it is set, and
	 * closeport clears it.
	 */
	UsbDeviceConnection usbConnection;
	private UsbInterface usbInterface;
	private PendingIntent mPermissionIntent;

	/**
	 * Volatile so the reader thread sees stopReceiverThread clear it; the thread's loop compares
	 * this field with itself.
	 */
	private volatile ReceiverData receiverDataThread = null;
	/**
	 * Cleared by stopReceiverThread; ends both the reader loop and any getQueueData wait.
	 */
	boolean isRuning = false;

	private UsbReceiver usbReceiver = null;
	/** 设备接口的输入端点和输出端点 */
	UsbEndpoint usbEndpointIn;
	private UsbEndpoint usbEndpointOut;
	private UsbDevice currDevice = null;

	/**
	 * Both steps are guarded, so repeated openPort calls create one PendingIntent and register the
	 * receiver only once for the permission, attach and detach actions.
	 */
	private void registerReceiver(Context context) {
		if (mPermissionIntent == null) {
			mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.rscja.USB_PERMISSION"), 0);
		}
		if (usbReceiver == null) {
			usbReceiver = new UsbReceiver();
			IntentFilter filter = new IntentFilter("com.rscja.USB_PERMISSION");
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			context.registerReceiver(usbReceiver, filter);
		}
	}

	/**
	 * Clearing the intent means requestPermission only logs until registerReceiver runs again.
	 */
	private void unRegisterReceiver() {
		mPermissionIntent = null;
		if (usbReceiver != null) {
			context.unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}

	// 接收USB对应拔出插入相关广播
	private class UsbReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			log("UsbReceiver action:" + action);
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				log("usb拔出");
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null && device.equals(currDevice)) {
					// Only a detach of the device in use closes the current port.
					closeport();
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				log("usb插入");
			} else if ("com.rscja.USB_PERMISSION".equals(action)) { // 授权广播
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				log("usb 获取权限返回 permission= " + permission);
			}
		}
	}

	/**
	 * 初始化USB
	 * 
	 * @param context
	 */
	public synchronized void init(Context context) {
		this.context = context;
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * 检查USB权限
	 * 
	 * @param device
	 * @return
	 */
	private boolean hasPermission(UsbDevice device) {
		return usbManager.hasPermission(device);
	}

	/**
	 * 请求USB设备权限
	 * 
	 * @param device
	 */
	private void requestPermission(UsbDevice device) {
		// The grant arrives later as the permission broadcast, and UsbReceiver only logs it, so
		// the caller has to retry openPort.
		if (device == null) {
			return;
		}

		String msg = "";
		if (usbManager.hasPermission(device)) {
			msg = "requestPermission 已经获取到权限";
		} else {
			if (mPermissionIntent != null) {
				usbManager.requestPermission(device, mPermissionIntent);
				msg = "requestPermission 请求USB权限";
			} else {
				msg = "requestPermission 请注册USB广播";
			}
		}
		log(msg);
	}

	/**
	 * 打开USB设备端口
	 * 没有权限时请求授权并返回1，成功返回0，失败返回-1
	 */
	public int openPort(UsbDevice device) {
		// An open connection returns 0 even if a different device is passed.
		if (usbConnection != null) {
			log("usb已经连接.");
			return 0;
		}

		// Registration comes before the permission check so that mPermissionIntent exists when
		// requestPermission needs it.
		registerReceiver(context);

		if (device == null) {
			return -1;
		}

		usbInterface = device.getInterface(0);
		boolean hasPermission = hasPermission(device);
		if (!hasPermission) {
			log("openPort 没有 USB 权限.");
			requestPermission(device);
			return 1;
		}

		usbConnection = usbManager.openDevice(device);
		if (usbConnection == null) {
			log("openPort usbConnection == null.");
			return -1;
		}

		// Passing true forces any kernel driver off the interface.
		boolean hasUsbIf = usbConnection.claimInterface(usbInterface, true);
		if (!hasUsbIf) {
			usbConnection.close();
			usbConnection = null;
			log("openPort 没有找到 USB 设备接口.");
			return -1;
		}

		log("openPort 找到 USB 设备接口.");

		// Every endpoint that is not IN is taken as OUT, and if a direction has several endpoints
		// the last one wins.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
				usbEndpointIn = ep;
				log("openPort usbEndpointIn = " + ep);
			} else {
				usbEndpointOut = ep;
				log("openPort  usbEndpointOut = " + ep);
			}
		}
		// Started only after the endpoints are set, because the thread reads the packet size once
		// when it begins.
		startReceiverThread();

		currDevice = device;
		return 0;
	}

	private void startReceiverThread() {
		log("startReceiverThread receiverDataThread=" + receiverDataThread);
		// Starts only when no reader exists; cleanCache drops bytes left from an earlier session
		// first.
		if (receiverDataThread == null) {
			cleanCache();
			isRuning = true;
			receiverDataThread = new ReceiverData();
			receiverDataThread.start();
		}
	}

	private void stopReceiverThread() {
		isRuning = false;
		if (receiverDataThread != null) {
			// Interrupting wakes the thread's sleep so it re-checks the loop condition at once.
			receiverDataThread.interrupt();
			receiverDataThread = null;
		}
	}

	/**
	 * 接受从Reader返回的数据
	 * 
	 * @return
	 */
	public byte[] receive() {
		log("receive data==================================>");
		byte[] rcvData;
		// A single asynchronous request is queued and requestWait blocks until one completes. Only
		// the request made here is accepted, and the whole buffer of inputMax bytes is returned,
		// not just the bytes received.
		if (usbConnection != null && usbEndpointIn != null) {
			int inputMax = getInputMax();

			ByteBuffer inBuf = ByteBuffer.allocate(inputMax); // 输入缓冲
			UsbRequest usbRequest = new UsbRequest();
			usbRequest.initialize(usbConnection, usbEndpointIn);
			usbRequest.queue(inBuf, inputMax);

			log("receive usbConnection.requestWait()........");
			if (usbConnection.requestWait() == usbRequest) {
				rcvData = inBuf.array();
				usbRequest.close();
				if (rcvData != null) {
					getKeyData(rcvData);
				} else {
					log("receive null");
				}
				return rcvData;
			} else {
				log("receive null (usbConnection.requestWait() != usbRequest)");
			}
		} else {
			log("receive usbConnection==null || usbEndpointIn==null");
		}
		return null;
	}

	/**
	 * A byte-by-byte state machine accepts either of two header forms (states 1 to 5, or state 11
	 * joining at state 2), then a key byte of 1 or 2, a checksum byte, and 0x0d 0x0a. A byte that
	 * does not match resets the search to state 0.
	 */
	final void getKeyData(byte[] data) {
		if (data == null) {
			return;
		}

		int frameState = 0; // 初始化状态
		byte keyValue = 0;
		int keyCheck = 0;
		for (int i = 0; i < data.length; i++) {
			int tmp = data[i] & 0xff;
			switch (frameState) {
			case 0:
				frameState = tmp == 0xc8 ? 1 : 0;
				if (frameState == 0) {
					frameState = tmp == 0xa5 ? 11 : 0;
				}
				break;

			case 1:
				frameState = tmp == 0x8C ? 2 : 0;
				break;
			case 2:
				frameState = tmp == 0x00 ? 3 : 0;
				break;
			case 3:
				frameState = tmp == 0x09 ? 4 : 0;
				break;
			case 4:
				frameState = tmp == 0xE6 ? 5 : 0;
				break;
			case 5:
				// The key byte is stored even when it fails the test; a reset to state 0 makes
				// that harmless.
				frameState = tmp == 1 || tmp == 2 ? 6 : 0;
				keyValue = data[i];
				break;
			case 6:
				// The checksum is the XOR of three fixed bytes and the key: key 1 gives
				// 0x09^0xE6^0x01 = 0xEE, key 2 gives 0xED.
				keyCheck = 0x00 ^ 0x09 ^ 0xE6 ^ keyValue;
				frameState = tmp == keyCheck ? 7 : 0;
				break;
			case 7:
				frameState = tmp == 0x0d ? 8 : 0;
				break;
			case 8:
				frameState = tmp == 0x0a ? 9 : 0;
				break;
			case 9:
				break;

			case 11:
				frameState = tmp == 0x5a ? 2 : 0;
				break;

			default:
				continue;
			}
			// Stops at the first complete frame, so one buffer reports at most one key.
			if (frameState == 9) {
				break;
			}
		}

		if (frameState == 9) {
			// The key byte travels in arg1 to the main-thread handler.
			Message msg = hand.obtainMessage(0, keyValue, -1);
			hand.sendMessage(msg);
		}
	}

	/**
	 * 接收数据队列，遇到 13 10（\r\n）时从中取出一帧数据
	 */
	private LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<Byte>(10240);
	// 保存上一个字节
	private byte lastByte = 0;
	// 临时保存自己的缓存
	private ArrayList<Byte> tempData = new ArrayList<Byte>();

	/**
	 * The reader loop bulk-reads with a 200 ms timeout. Each non-empty read is passed to key
	 * detection and then appended to queueReceive.
	 */
	private class ReceiverData extends Thread {

		@Override
		public void run() {
			int maxNum = getInputMax();
			byte[] data = new byte[maxNum];

			// A reader left over from before closeport stops here, even when a new one runs.
			while (isRuning && receiverDataThread == this) {

				try {
					if (usbEndpointIn == null) {
						log("ReceiverData == null");
						break;
					}
					Arrays.fill(data, (byte) 0x00);
					// On timeout the call returns a negative length, so nothing is queued and the
					// loop simply repeats.
					int length = usbConnection.bulkTransfer(usbEndpointIn, data, maxNum, 200);
					if (length > 0) {
						byte[] info = Arrays.copyOfRange(data, 0, length);
						log(info);
						getKeyData(info);
						setQueueData(info);
					}
					// The 2 ms pause throws when interrupted; the catch logs the exception, and
					// the loop condition then ends the thread.
					sleep(2l);
				} catch (Exception ex) {
					logE("ReceiverData == ex=" + ex.toString());
				}
			}

		}
	}

	/**
	 * 发送数据
	 * 
	 * @param payload
	 * @return
	 */
	public int send(byte[] payload) {
		log("send");
		int result;
		// The payload is zero-padded to the OUT packet size: a 10-byte payload with outMax 64 is
		// sent as 64 bytes. Errors are -10001 when not open, -10002 for null and -10003 when
		// longer than a packet; otherwise the result is bulkTransfer's byte count or its negative
		// failure.
		if (usbConnection != null && usbEndpointOut != null) {
			int outMax = getOutMax();
			if (payload == null) {
				log("send bytes==null");
				return -10002;
			}

			if (payload.length > outMax) {
				log("send  bytes.length=" + payload.length + "  ,outMax=" + outMax);
				return -10003;
			}
			byte[] bytes = new byte[outMax];
			System.arraycopy(payload, 0, bytes, 0, payload.length);

			log("send data==================================>");
			log("send data=" + StringUtility.bytes2HexString2(bytes, bytes.length));
			result = usbConnection.bulkTransfer(usbEndpointOut, bytes, bytes.length, 500);
			log("send result=" + result);
		} else {
			result = -10001;
			log("send usbConnection==null || usbEndpointOut==null");
		}

		return result;
	}

	/**
	 * 发送及接收
	 * 
	 * @param payload
	 * @return
	 */
	private synchronized byte[] sendAndReceive(byte[] payload) {
		log("sendAndReceive");
		byte[] received;
		// Reads with receive after 10 ms instead of using the queue filled by the reader thread.
		if (send(payload) > 0) {
			SystemClock.sleep(10);
			byte[] rcvData = receive();

			received = null;
			if (rcvData != null && rcvData.length > 0) {
				received = rcvData;
			}
		} else {
			received = null;
		}
		return received;
	}

	/**
	 * When the queue is full, add throws; the queue is emptied, the failing byte is lost, and
	 * later bytes of the same buffer are still added.
	 */
	final void setQueueData(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			try {
				queueReceive.add(data[i]);
			} catch (IllegalStateException ex) {
				logE("数据满了发生异常,清空列表数据. setQueueData ex=" + ex.toString());
				queueReceive.clear();
			}

		}
	}

	/**
	 * 在超时时间内从队列中取数据，遇到 \r\n 就返回，超时返回null
	 * 
	 * @return
	 */
	private byte[] getQueueData(int timeout) {
		// The timeout counts from the call's start. The returned frame keeps its CR LF, so queued
		// bytes 41 0d 0a return all three. The inner break lets the outer check return null, and
		// null also comes back once isRuning is false.
		long msOld = System.currentTimeMillis();
		tempData.clear();
		while (isRuning) {
			while (!queueReceive.isEmpty()) {
				Byte tmp = queueReceive.poll();
				tempData.add(tmp);

				if (lastByte == 0x0d && tmp == 0x0a) {

					byte[] frame = new byte[tempData.size()];
					for (int i = 0; i < tempData.size(); i++) {
						frame[i] = tempData.get(i);
					}
					return frame;
				}
				lastByte = tmp;

				long msCurr = System.currentTimeMillis();
				if (msCurr - msOld > timeout) {
					break;
				}
			}

			long msCurr = System.currentTimeMillis();
			if (msCurr - msOld > timeout) {
				return null;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Also resets lastByte, which otherwise carries a CR from one getQueueData call into the next.
	 */
	void cleanCache() {
		log("cleanCache()");
		tempData.clear();
		queueReceive.clear();
		lastByte = 0;
	}

	/**
	 * 释放 UsbIf接口和USB链接
	 */
	public synchronized UsbDevice closeport() {
		// The thread is stopped before the connection closes so it does not read from a closed
		// connection. The return value is the device that was open, or null when none was.
		UsbDevice closedDevice = null;
		stopReceiverThread();

		unRegisterReceiver();

		if (usbConnection == null) {
			log("closeport usbConnection == null");
			return closedDevice;
		}
		try {
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			usbConnection = null;
			usbEndpointIn = null;
			usbEndpointOut = null;
			usbInterface = null;
			log("closeport Device closed.");
		} catch (Exception e) {
			log("closeport Exception: " + e.getMessage());
		}

		closedDevice = currDevice;
		currDevice = null;
		return closedDevice;
	}

	private int getOutMax() {
		// Returns 0 when no OUT endpoint is set.
		int outMax = 0;
		if (usbEndpointOut != null) {
			outMax = usbEndpointOut.getMaxPacketSize();
			log("usbEndpointOut   inMax=" + outMax);
		}
		return outMax;
	}

	final int getInputMax() {
		// Returns 0 when no IN endpoint is set; the reader thread then has a zero-length buffer.
		int maxNum = 0;
		if (usbEndpointIn != null) {
			maxNum = usbEndpointIn.getMaxPacketSize();
			log("usbEndpointIn   inMax=" + maxNum);
		}
		return maxNum;
	}

	/**
	 * 获取系统中的USB设备列表
	 * 
	 * @return 返回系统中的USB设备列表
	 */
	public synchronized List getDeviceList(Context context) {
		if (context == null) {
			return null;
		}
		// The manager is fetched here if missing, so this works without init; the raw list holds
		// UsbDevice objects.
		if (usbManager == null) {
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		List list = new ArrayList();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			list.add(device);

			log("getDeviceList getDeviceName=" + device.getDeviceName());
		}
		return list;
	}

	/**
	 * 通过 idVendor 和 idProduct 进行匹配USB设备，如果找到就返回，找不到就返回空
	 * 
	 * @param idVendor
	 * @param idProduct
	 * @return
	 */
	public UsbDevice getUsbDevice(int idVendor, int idProduct) {
		// Returns the first device whose vendor and product ids both match.
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (device.getVendorId() == idVendor && device.getProductId() == idProduct) {
				log("getUsbDevice getDeviceName= " + device.getDeviceName());
				return device;
			}

		}
		log("getUsbDevice 没有对应的设备");
		return null;
	}

	/**
	 * 向 usb发送数据，并等待接受数据
	 * 
	 * @param payload
	 * @param isInventory
	 * @return
	 */
	public synchronized byte[] sendAndReceive(byte[] payload, boolean isInventory) {
		log("sendAndReceive isInventory=" + isInventory);
		byte[] received;
		// Inventory mode keeps queued bytes so that replies arriving between calls are not lost;
		// other calls discard stale data first.
		if (!isInventory) {
			cleanCache();
		}
		if (send(payload) > 0) {
			// Depends on the reader thread filling the queue; with no thread running this returns
			// null.
			byte[] rcvData = getQueueData(500);
			log("接受返回的数据：");
			log(rcvData);

			received = rcvData;
		} else {
			received = null;
		}
		return received;
	}

	// 在主线程处理按键消息，回调按键事件
	Handler hand = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				log("getKeyData 按下按键：keycode=" + msg.arg1);
				if (keyEventCallback != null) {
					keyEventCallback.onKeyDown(msg.arg1);
				}
			}
		}
	};

	/**
	 * May stay null, and the handler then drops key presses.
	 */
	KeyEventCallback keyEventCallback = null;

	public void setKeyEventCallback(KeyEventCallback keyEventCallback) {
		this.keyEventCallback = keyEventCallback;

	}

	final void logE(String msg) {
		if (msg != null) {
			Log.e(TAG, msg);
		}
	}

	private void log(String msg) {
	}

	private void log(byte[] bytes) {
	}
}
