/*
 * STAND-IN for the USB device, a reader with a trigger key; not a real device. Robolectric serves
 * UsbManager, but its UsbDeviceConnection shadow writes every bulk transfer, IN ones too, into
 * one pipe. This shadow extends Robolectric's and plays the device on the bulk endpoints: it
 * takes in what the host sends on OUT, and on IN hands out what the device sends (packets the
 * host gives it, such as the reply to the command just received, or a key frame). UsbRequests
 * stay with Robolectric's shadows. Registered in robolectric.properties.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbDeviceConnection extends ShadowUsbDeviceConnection {
    /** Packets the device sends on its IN endpoint. */
    private static final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
    /** Replies, each sent after the next packet the device takes in. */
    private static final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
    /** Packets the device took in on its OUT endpoint. */
    private static final List<byte[]> fromHost = new ArrayList<byte[]>();

    /**
     * Builds the reader, one interface with a bulk IN and a bulk OUT endpoint of packetSize
     * bytes, attaches it to the context's UsbManager and drops what an earlier one had queued.
     */
    public static UsbDevice attach(Context context, int vendorId, int productId, int packetSize,
            boolean hasPermission) {
        toHost.clear();
        replies.clear();
        synchronized (fromHost) {
            fromHost.clear();
        }
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /** The device sends a packet on its IN endpoint. */
    public static void sendToHost(byte[] packet) {
        toHost.add(packet);
    }

    /** The device answers the next packet it takes in with this reply. */
    public static void replyToNext(byte[] reply) {
        replies.add(reply);
    }

    /** @return the packets the device took in, oldest first */
    public static List<byte[]> receivedFromHost() {
        synchronized (fromHost) {
            return new ArrayList<byte[]>(fromHost);
        }
    }

    /**
     * OUT: the device takes the packet in and returns its length. IN: the next packet the device
     * sends, waiting at most timeout ms; -1 when none came.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            try {
                byte[] packet = toHost.poll(timeout, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    return -1;
                }
                int n = Math.min(length, packet.length);
                System.arraycopy(packet, 0, buffer, 0, n);
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        synchronized (fromHost) {
            fromHost.add(Arrays.copyOf(buffer, length));
        }
        byte[] reply = replies.poll();
        if (reply != null) {
            toHost.add(reply);
        }
        return length;
    }
}
