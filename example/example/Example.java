/*
 * Runs the scanner, the UHF reader, the thermal printer and a USB device one after another,
 * calling each the way an app would, and prints what every call gave back. The DeviceAPI singleton
 * holds state the steps share: the tags in the field and every byte the printer has been sent.
 * Each step sets up its input before the call that reads it: the label before startScan, the tags
 * before the read mode, the start mark before printing, the attached device before USBUtil.init,
 * and the queued reply before sendAndReceive.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.custom.Barcode2DSoftHuace;
import com.custom.RFIDWithUHFUARTUAE;
import com.quatevia.barcode.SPUtils;
import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.Printer;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.usb.USBUtil;
import com.rscja.utility.StringUtility;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.ShadowReaderUsbDeviceConnection;

/**
 * Uses the library as an app would, under Robolectric, the Android host here, and prints what each
 * call returned. Its own part is the host's: a Context, and what the stand-ins in stubs/ see (the
 * label, the tags, the attached USB device). It asserts nothing and the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The Robolectric application serves as the Context for the stored setting, the scanner's
        // open and the USB manager.
        Context context = RuntimeEnvironment.getApplication();

        // SPUtils writes to the "share_data" preferences, as SPUtilsTest checks, and getString
        // falls back to "none" only when the key is missing.
        SPUtils.put(context, "printer_port", "/dev/ttyS1");
        System.out.println("setting printer_port: " + SPUtils.getString(context, "printer_port", "none"));

        Barcode2DSoftHuace scanner = (Barcode2DSoftHuace) Barcode2DSoftHuace.getInstance();
        System.out.println("scanner open: " + scanner.open(context));
        // Each label must be set before its startScan, because that call waits for the engine's
        // decode and returns the label it finds.
        for (String label : new String[] {"6901234567892", "LOT-2026-12"}) {
            Barcode2DWithSoft.setLabel(label);
            System.out.println("scanned: " + scanner.startScan());
        }
        System.out.println("scanner close: " + scanner.close());

        RFIDWithUHFUARTUAE reader = (RFIDWithUHFUARTUAE) RFIDWithUHFUARTUAE.getInstance();
        // The pass with tamperMode false prints getTamper as null, and the pass with true prints
        // true or false for each tag.
        for (boolean tamperMode : new boolean[] {false, true}) {
            // The tags are put again on each pass because the read loop below drains the buffer;
            // each tag comes out only once, in the order it was put.
            DeviceAPI.getInstance().putTag("E28011700000020F1A2B3C4D", true);
            DeviceAPI.getInstance().putTag("E2801170000002AA55667788", false);
            System.out.println(tamperMode ? "tamper-alarm mode: " + reader.setEPCAndTamperAlarmMode()
                    : "EPC mode: " + reader.setEPCMode());
            // A null tag means the buffer is empty, which ends the loop.
            for (UHFTAGInfo tag; (tag = reader.readTagFromBuffer()) != null; ) {
                System.out.println("  tag " + tag.getEPC() + " tampered: " + tag.getTamper());
            }
        }
        // free also ends tamper-alarm mode, so the next reads report a plain EPC with a null
        // tamper state.
        System.out.println("reader free: " + reader.free());

        Printer printer = Printer.getInstance();
        System.out.println("printer init: " + printer.init());
        // With the status poll off, the printer receives only the bytes of these prints. With it
        // on, its repeated status query would be mixed into the hex dump below.
        printer.setPrinterStatusCallBackEnable(false);
        // printerReceived only grows, so this length marks where this run's bytes begin in it.
        int start = DeviceAPI.getInstance().printerReceived().length;
        printer.print("Lot 42\n");
        // JAN13_EAN13 accepts these 12 digits; a length or character its rules refuse would throw
        // PrinterBarcodeInvalidException.
        printer.print("690123456789", Printer.BarcodeType.JAN13_EAN13);
        Bitmap bitmap = Bitmap.createBitmap(8, 24, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 24; y++) {
                // Column x is black when x plus its 8-pixel band y/8 is even: (0,0) is black and
                // (0,8) gives (0+1)%2 = 1, white, so the stripes shift at each band.
                bitmap.setPixel(x, y, (x + y / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        // An 8×24 bitmap goes out as one row of 24-dot columns, three bytes a column, as
        // PrinterTest spells out.
        printer.print(bitmap, 100);
        byte[] printed = DeviceAPI.getInstance().printerReceived();
        System.out.println("printer received: " + StringUtility.bytes2HexString2(
                Arrays.copyOfRange(printed, start, printed.length), printed.length - start));
        // The poll is turned back on before free, leaving the printer as init set it.
        printer.setPrinterStatusCallBackEnable(true);
        System.out.println("printer free: " + printer.free());

        // The device is attached with vendor 0x1234, product 0x5678, 64-byte packets and
        // permission already granted, so openPort can open it at once rather than returning 1 to
        // ask.
        UsbDevice attached = ShadowReaderUsbDeviceConnection.attach(context, 0x1234, 0x5678, 64, true);
        USBUtil usb = new USBUtil();
        usb.init(context);
        // Only the one attached device is listed, so this prints 1.
        System.out.println("USB devices: " + usb.getDeviceList(context).size());
        UsbDevice device = usb.getUsbDevice(0x1234, 0x5678);
        // openPort gives 0 when the port is open, 1 when it had to ask for permission, and -1 for
        // a null device or a failed claim.
        System.out.println("USB openPort: " + usb.openPort(device));
        usb.setKeyEventCallback(keyCode -> System.out.println("key pressed: " + keyCode));
        byte[] reply = {(byte) 0xBB, 0x01, 0x4F, 0x4B, 0x0D, 0x0A};
        // The queued reply answers the next packet sent. Without it, sendAndReceive returns null
        // and the hex line would fail on answer.length.
        ShadowReaderUsbDeviceConnection.replyToNext(reply);
        byte[] answer = usb.sendAndReceive(new byte[] {(byte) 0xBB, 0x00, 0x22}, false);
        System.out.println("USB reply: " + StringUtility.bytes2HexString2(answer, answer.length));
        // This frame arrives without a request. The reader thread takes it in and hands key 1 to
        // the callback through the main looper.
        ShadowReaderUsbDeviceConnection.sendToHost(new byte[] {
                (byte) 0xC8, (byte) 0x8C, 0x00, 0x09, (byte) 0xE6, 0x01, (byte) 0xEE, 0x0D, 0x0A});
        // The sleep gives the reader thread time to read the frame, and the main looper's idle
        // then runs the posted onKeyDown.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // closeport returns the device it closed, so this prints true.
        System.out.println("USB closeport: " + (usb.closeport() == attached));
    }
}
