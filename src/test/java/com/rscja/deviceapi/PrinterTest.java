/*
 * Drives the Printer singleton and compares the bytes DeviceAPI records as sent to the printer
 * with the expected commands; DeviceAPI can also report paper out. The record only grows across
 * tests, so mark holds where this test's bytes start, and takeReceived returns each new slice and
 * moves mark past it. init runs before every test and starts a status poll that keeps adding its
 * query to the record, so tests that check exact bytes call quietPrinter first. Status callbacks
 * are posted to the main looper, which the tests run by hand.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.rscja.deviceapi.Printer.BarcodeType;
import com.rscja.deviceapi.Printer.PrinterStatus;
import com.rscja.deviceapi.exception.PrinterBarcodeInvalidException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	/**
	 * The query the status poll keeps sending; rawIoReachesThePrinterOnlyWhileCallbacksAreOff also
	 * sends it by hand.
	 */
	private static final byte[] STATUS_QUERY = {0x10, 0x04, 0x05};
	/**
	 * The sequence clearCache sends; an image print sends it too while the paper is out.
	 */
	private static final byte[] CLEAR_CACHE = {0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08};

	private final DeviceAPI api = DeviceAPI.getInstance();
	private final List<PrinterStatus> statuses = new ArrayList<PrinterStatus>();
	private Printer printer;
	private int mark;

	@Before
	public void initPrinter() {
		printer = Printer.getInstance();
		api.setOutOfPaper(false);
		// The mark is taken before init so that init's own baud command is the start of the first
		// slice.
		mark = api.printerReceived().length;
		assertTrue(printer.init());
	}

	@After
	public void freePrinter() {
		// Undoes what single tests change, the poll switch and the callback, before free, so the
		// next init starts from the same state.
		printer.setPrinterStatusCallBackEnable(true);
		printer.setPrinterStatusCallBack(null);
		printer.free();
	}

	/** What the printer took in since the mark, which this call moves to the end. */
	private byte[] takeReceived() {
		byte[] all = api.printerReceived();
		byte[] since = Arrays.copyOfRange(all, mark, all.length);
		mark = all.length;
		return since;
	}

	/** Stops the status poll, so that the printer takes in only what the test sends. */
	private void quietPrinter() {
		printer.setPrinterStatusCallBackEnable(false);
		takeReceived();
	}

	private static int indexOf(byte[] data, byte[] part) {
		// Returns the first index where part occurs, or -1; an empty part matches at 0.
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** Runs the main looper until the callback has had the status, for 3 s at most. */
	private void awaitStatus(PrinterStatus status) throws InterruptedException {
		// 60 rounds of 50 ms give 3 s, and each idle runs the callbacks the poll has posted
		// meanwhile.
		for (int i = 0; i < 60 && !statuses.contains(status); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no " + status + " in " + statuses, statuses.contains(status));
	}

	private static Bitmap whiteBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bitmap.setPixel(x, y, Color.WHITE);
			}
		}
		return bitmap;
	}

	@Test
	public void initSwitchesTo115200AndPollsAndFreeReleases() throws InterruptedException {
		byte[] baudCommand = concat(new byte[] {0x1D, 0x28, 0x45, 0x08, 0x00, 0x0B, 0x01}, "115200".getBytes());
		// The baud command, seven bytes followed by the ASCII text "115200", must be the very
		// first thing the printer receives after init.
		assertEquals(0, indexOf(takeReceived(), baudCommand));
		assertEquals(115200, api.printerBaudrate());
		assertTrue(api.isPowerOn());
		byte[] polled = new byte[0];
		// Slices are added up because takeReceived consumes them; the poll's query has to show up
		// within 3 s.
		for (int i = 0; i < 60 && indexOf(polled, STATUS_QUERY) < 0; i++) {
			Thread.sleep(50);
			polled = concat(polled, takeReceived());
		}
		assertTrue(indexOf(polled, STATUS_QUERY) >= 0);

		assertTrue(printer.free());
		assertFalse(api.isPowerOn());
		// free drops the recorded baud rate to 0 and powers the module off, and a second free
		// returns false.
		assertEquals(0, api.printerBaudrate());
		assertFalse(printer.free());
	}

	@Test
	public void printTextSendsItsBytesAndNothingWhenEmpty() throws Exception {
		quietPrinter();
		// Text with no charset goes out as GBK, text with a charset in that charset, and bytes as
		// they are. An empty string, null and an empty array add nothing.
		printer.print("打印测试");
		printer.print("Größe", "utf-8");
		printer.print(new byte[] {0x1B, 0x40, 0x0A});
		printer.print("");
		printer.print((String) null);
		printer.print(new byte[0]);
		assertArrayEquals(concat("打印测试".getBytes("GBK"), "Größe".getBytes("UTF-8"), new byte[] {0x1B, 0x40, 0x0A}),
				takeReceived());
	}

	@Test
	public void printBarcodeSendsCommandAndRejectsInvalidContent() throws Exception {
		quietPrinter();
		printer.print("01234567890", BarcodeType.UPC_A);
		// Four bytes come first, the last of them the content length (11), followed by the ASCII
		// digits.
		assertArrayEquals(concat(new byte[] {0x1D, 0x6B, 0x41, 11}, "01234567890".getBytes()), takeReceived());
		try {
			printer.print("0123456789", BarcodeType.UPC_A);
			fail("a UPC-A of 10 digits was printed");
		} catch (PrinterBarcodeInvalidException expected) {
		}
		// A rejected barcode sends nothing at all, not even its four leading bytes.
		assertEquals(0, takeReceived().length);
	}

	@Test
	public void barcodeRulesOfEachType() throws Exception {
		quietPrinter();
		Object[][] valid = {
				{BarcodeType.UPC_E, "123456", 0x42}, {BarcodeType.JAN13_EAN13, "690123456789", 0x43},
				{BarcodeType.JAN8_EAN8, "6901234", 0x44}, {BarcodeType.CODE39, "AZ09 $%*+-./", 0x45},
				{BarcodeType.ITF_Interleaved_2_of_5, "1234", 0x46}, {BarcodeType.CODABAR_NW_7, "A12$+-:./3D", 0x47},
				{BarcodeType.CODE93, "Code 93!", 0x48}, {BarcodeType.CODE128, "Code-128", 0x49},
				{BarcodeType.UCC_EAN128, "(01)12345", 0x4A}};
		for (Object[] row : valid) {
			printer.print((String) row[1], (BarcodeType) row[0]);
			byte[] sent = takeReceived();
			// For every type, the third byte sent is its type code and the fourth is the content
			// length.
			assertEquals(row[0].toString(), (byte) (int) (Integer) row[2], sent[2]);
			assertEquals(((String) row[1]).length(), sent[3]);
		}
		// 256 characters, one more than a single length byte can count, must be rejected for
		// CODE128 and UCC_EAN128.
		char[] tooLong = new char[256];
		Arrays.fill(tooLong, 'A');
		// Each row breaks one rule: a letter among digits, one digit too few or too many, lower
		// case or a comma in CODE39, an odd length or a letter in ITF, and a CODABAR that is too
		// short, lacks letters at its ends or holds '#'.
		Object[][] invalid = {
				{BarcodeType.UPC_A, "0123456789A"}, {BarcodeType.UPC_E, "12345"}, {BarcodeType.JAN13_EAN13, "69012345678X"},
				{BarcodeType.JAN8_EAN8, "69012345"}, {BarcodeType.CODE39, "abc"}, {BarcodeType.CODE39, "A,B"},
				{BarcodeType.ITF_Interleaved_2_of_5, "123"}, {BarcodeType.ITF_Interleaved_2_of_5, "12A4"},
				{BarcodeType.CODABAR_NW_7, "AB"}, {BarcodeType.CODABAR_NW_7, "1234"}, {BarcodeType.CODABAR_NW_7, "A1#2B"},
				{BarcodeType.CODE128, new String(tooLong)}, {BarcodeType.UCC_EAN128, new String(tooLong)}};
		for (Object[] row : invalid) {
			try {
				printer.print((String) row[1], (BarcodeType) row[0]);
				fail(row[0] + " printed " + row[1]);
			} catch (PrinterBarcodeInvalidException expected) {
			}
		}
		assertEquals(0, takeReceived().length);
	}

	@Test
	public void printBitmapSendsRowsOfColumnsAndCutsTo384() {
		quietPrinter();
		Bitmap bitmap = whiteBitmap(8, 24);
		for (int y = 0; y < 24; y++) {
			bitmap.setPixel(0, y, Color.BLACK);
		}
		bitmap.setPixel(1, 0, Color.BLACK);
		bitmap.setPixel(1, 9, Color.BLACK);
		printer.print(bitmap, 100);
		// An expected row of 30 bytes: 5 header bytes, 8 columns of 3 bytes and a closing 0x0A,
		// with the whole print preceded by one 0x0D.
		byte[] row = new byte[5 + 8 * 3 + 1];
		// Column 0 is black in all 24 rows, which gives three 0xFF. Column 1 has y = 0, the top
		// bit of its first byte (0x80), and y = 9, bit 1 of its second byte (0x40).
		System.arraycopy(new byte[] {0x1B, 0x2A, 33, 8, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0x40}, 0, row, 0, 10);
		row[row.length - 1] = 0x0A;
		assertArrayEquals(concat(new byte[] {0x0D}, row), takeReceived());

		// A 400-pixel width is cut to 384, sent as 0x80, 0x01 (low byte first: 0x0180 = 384). With
		// mode 0 each column takes one byte, giving 1 + 5 + 384 + 1 bytes.
		printer.print(whiteBitmap(400, 8), 0, 100);
		byte[] sent = takeReceived();
		assertEquals(1 + 5 + 384 + 1, sent.length);
		assertArrayEquals(new byte[] {0x1B, 0x2A, 0, (byte) 0x80, 0x01}, Arrays.copyOfRange(sent, 1, 6));

		// A second argument of 5, or 99 as the third, must send nothing.
		printer.print(bitmap, 5, 100);
		printer.print(bitmap, 33, 99);
		assertEquals(0, takeReceived().length);
	}

	@Test
	public void settingsSendTheirCommandsAndNothingOutOfRange() {
		quietPrinter();
		// Only the last style flag is set, which gives the style byte 0x80. HRI 2 goes out as the
		// character '2' (0x32).
		printer.setPrintCharacterStyle(false, false, false, false, false, false, true);
		printer.setPrintGrayLevel(3);
		printer.setPrintSpeed(2);
		printer.setPrintLeftMargin(10);
		printer.setPrintRightMargin(47);
		printer.setFeedRow(255);
		printer.setPrintRowSpacing(30);
		printer.setBarcodeWidth(6);
		printer.setBarcodeHeight(80);
		printer.setBarcodeHRI(2);
		printer.clearCache();
		printer.restoreDefault();
		assertArrayEquals(concat(new byte[] {0x1B, 0x21, (byte) 0x80, 0x1B, 0x6D, 3, 0x1C, 0x73, 2, 0x1B, 0x6C, 10,
				0x1B, 0x51, 47, 0x1B, 0x64, (byte) 255, 0x1B, 0x33, 30, 0x1D, 0x77, 6, 0x1D, 0x68, 80, 0x1D, 0x48, 0x32},
				CLEAR_CACHE, new byte[] {0x1B, 0x40}), takeReceived());

		// Each value lies just outside the range the first block accepts, so each setter must send
		// nothing.
		printer.setPrintGrayLevel(0);
		printer.setPrintGrayLevel(9);
		printer.setPrintSpeed(3);
		printer.setPrintLeftMargin(48);
		printer.setPrintRightMargin(-1);
		printer.setFeedRow(256);
		printer.setPrintRowSpacing(-1);
		printer.setBarcodeWidth(0);
		printer.setBarcodeHeight(256);
		printer.setBarcodeHRI(4);
		assertEquals(0, takeReceived().length);
	}

	@Test
	public void statusPollReportsPaperAndStopsImageWhileOut() throws InterruptedException {
		printer.setPrinterStatusCallBack(statuses::add);
		// The poll must report NORMAL within 3 s of init.
		awaitStatus(PrinterStatus.NORMAL);

		api.setOutOfPaper(true);
		statuses.clear();
		awaitStatus(PrinterStatus.LACKOFPAPER);
		takeReceived();
		// While the paper is out, an image print sends the clear-cache sequence instead of any
		// image command (0x1B 0x2A).
		printer.print(whiteBitmap(8, 24), 100);
		byte[] sent = takeReceived();
		assertTrue(indexOf(sent, CLEAR_CACHE) >= 0);
		assertEquals(-1, indexOf(sent, new byte[] {0x1B, 0x2A}));

		api.setOutOfPaper(false);
		statuses.clear();
		awaitStatus(PrinterStatus.NORMAL);
	}

	@Test
	public void statusBitsMapToStatuses() {
		// With the poll off, only the bytes fed in by hand reach the callback.
		printer.setPrinterStatusCallBackEnable(false);
		printer.setPrinterStatusCallBack(statuses::add);
		// Each set bit gives one status, in bit order: 0x18 sets bits 3 and 4, giving OVERHEATING
		// then PAPERSTUCK, and 0x00 alone gives NORMAL.
		Object[][] cases = {
				{0x00, Arrays.asList(PrinterStatus.NORMAL)},
				{0x01, Arrays.asList(PrinterStatus.OVERPRESSURE)},
				{0x02, Arrays.asList(PrinterStatus.PRESSUREAXISOPEN)},
				{0x04, Arrays.asList(PrinterStatus.LACKOFPAPER)},
				{0x18, Arrays.asList(PrinterStatus.OVERHEATING, PrinterStatus.PAPERSTUCK)},
				{0xE0, Arrays.asList(PrinterStatus.SLICINGERROR, PrinterStatus.PAPERFINISH, PrinterStatus.CANCELPAPER)}};
		for (Object[] c : cases) {
			statuses.clear();
			printer.sendPriterStatus((byte) (int) (Integer) c[0]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("status " + c[0], c[1], statuses);
		}
		printer.sendPriterStatus((byte) 0);
	}

	@Test
	public void rawIoReachesThePrinterOnlyWhileCallbacksAreOff() {
		byte[] reply = new byte[4];
		// While the poll runs, the raw calls are refused with -1 and send nothing.
		assertEquals(-1, printer.sendData(STATUS_QUERY));
		assertEquals(-1, printer.receiveData(reply));
		assertEquals(-1, printer.sendAndReceiveData(STATUS_QUERY, reply));

		quietPrinter();
		assertEquals(2, printer.sendData(new byte[] {0x1B, 0x40}));
		// sendAndReceiveData returns the number of reply bytes, 1 here, and the reply is 0 while
		// there is paper.
		assertEquals(1, printer.sendAndReceiveData(STATUS_QUERY, reply));
		assertEquals(0, reply[0]);
		api.setOutOfPaper(true);
		// Once the paper is out, the status byte reads 0x04, the LACKOFPAPER bit. A further
		// receiveData finds nothing and returns 0.
		assertEquals(3, printer.sendData(STATUS_QUERY));
		assertEquals(1, printer.receiveData(reply));
		assertEquals(0x04, reply[0]);
		assertEquals(0, printer.receiveData(reply));
		// Only what was sent by hand is recorded: the two-byte command and two queries.
		assertArrayEquals(concat(new byte[] {0x1B, 0x40}, STATUS_QUERY, STATUS_QUERY), takeReceived());
	}
}
