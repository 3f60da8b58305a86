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
    /** The connection that claimed the reader last; what the device sends goes to it. */
    private static volatile ShadowReaderUsbDeviceConnection current;
    /** Packets the device sends on this connection's IN endpoint. */
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<byte[]>();
    /** Replies, each sent after the next packet the device takes in. */
    private static final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
    /** Packets the device took in on its OUT endpoint. */
    private static final List<byte[]> fromHost = new ArrayList<byte[]>();
    /** Whether another user holds the interface, so that claims fail. */
    private static volatile boolean interfaceHeld = false;

    /**
     * Builds the reader, one interface with a bulk IN and a bulk OUT endpoint of packetSize
     * bytes, attaches it to the context's UsbManager and drops what an earlier one had queued.
     */
    public static UsbDevice attach(Context context, int vendorId, int productId, int packetSize,
            boolean hasPermission) {
        current = null;
        replies.clear();
        interfaceHeld = false;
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

    /** Another user takes (true) or lets go of (false) the reader's interface. */
    public static void holdInterface(boolean held) {
        interfaceHeld = held;
    }

    /**
     * A claim fails while another user holds the interface; the connection whose claim succeeds
     * gets what the device sends.
     */
    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        if (interfaceHeld || !super.claimInterface(usbInterface, force)) {
            return false;
        }
        current = this;
        return true;
    }

    /** The device sends a packet on its IN endpoint, to the connection that claimed it. */
    public static void sendToHost(byte[] packet) {
        ShadowReaderUsbDeviceConnection connection = current;
        if (connection != null) {
            connection.toHost.add(packet);
        }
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
            // Like the native transfer, an interrupt doesn't end the wait.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            boolean interrupted = false;
            byte[] packet = null;
            // A timeout of 0 sets the deadline to the current time, so this loop never polls and
            // the transfer returns -1 at once. Android's bulkTransfer instead treats a timeout of
            // 0 as waiting with no limit.
            while (packet == null && System.nanoTime() < deadline) {
                try {
                    packet = toHost.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            if (packet == null) {
                return -1;
            }
            int n = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, 0, n);
            return n;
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
