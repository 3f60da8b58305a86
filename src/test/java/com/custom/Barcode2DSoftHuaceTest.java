/*
 * Checks the blocking scan of Barcode2DSoftHuace. startScan waits for the engine to decode the
 * label set on Barcode2DWithSoft and returns it, or returns an empty string when stopped, closed
 * or given nothing. The scanner is one shared instance, opened before every test. The label and
 * decode delay are static, so removeLabel resets them to keep one test's label out of the next.
 * Scans that must be interrupted run on a thread of their own.
 */
package com.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class Barcode2DSoftHuaceTest {
    private Barcode2DSoftHuace scanner;

    @Before
    public void openScanner() {
        scanner = (Barcode2DSoftHuace) Barcode2DSoftHuace.getInstance();
        assertTrue(scanner.open(RuntimeEnvironment.getApplication()));
    }

    @After
    public void removeLabel() {
        Barcode2DWithSoft.setLabel(null);
        // Puts the engine's default decode delay back after tests that change it.
        Barcode2DWithSoft.setDecodeMillis(Barcode2DWithSoft.DECODE_MILLIS);
    }

    /** Runs startScan on a thread of its own and waits until it has marked the scan as running. */
    private Thread startScanning(final AtomicReference<String> result) throws InterruptedException {
        Thread thread = new Thread() {
            @Override
            public void run() {
                result.set(scanner.startScan());
            }
        };
        thread.start();
        // Stopping or closing before the scan has started would test nothing, so this spins until
        // the wait is really under way.
        while (!scanner.isScaning()) {
            Thread.sleep(1);
        }
        return thread;
    }

    @Test
    public void startScanReturnsEachLabelInTurn() throws InterruptedException {
        Barcode2DWithSoft.setLabel("6901234567892");
        AtomicReference<String> result = new AtomicReference<String>();
        Thread thread = startScanning(result);
        assertTrue(scanner.isScaning());
        // Bounded at 15 s, so a scan that never ends fails the assertions instead of hanging the
        // run.
        thread.join(15000);
        assertEquals("6901234567892", result.get());
        assertFalse(scanner.isScaning());

        Barcode2DWithSoft.setLabel("QR:LOT-42");
        // A second scan, run on the test thread, must return the new label and not the first one.
        assertEquals("QR:LOT-42", scanner.startScan());
    }

    @Test
    public void startScanReturnsAResultThatCameBeforeItsWait() {
        // With no decode delay the result can arrive before startScan begins to wait. It must
        // still be returned, well under 1.5 s.
        Barcode2DWithSoft.setDecodeMillis(0);
        Barcode2DWithSoft.setLabel("EARLY-7");
        long start = System.currentTimeMillis();
        assertEquals("EARLY-7", scanner.startScan());
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void startScanWithoutLabelReturnsEmptyNotThePreviousBarcode() {
        Barcode2DWithSoft.setLabel("ABC-1");
        assertEquals("ABC-1", scanner.startScan());
        Barcode2DWithSoft.setLabel(null);
        // With no label the scan returns an empty string, and never the earlier "ABC-1".
        assertEquals("", scanner.startScan());
    }

    @Test
    public void stopScanEndsTheWaitWithEmptyResult() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<String>();
        long start = System.currentTimeMillis();
        Thread thread = startScanning(result);
        // Lets the scan wait for 300 ms before stopScan, which must wake it with an empty result
        // in under 1.5 s overall.
        Thread.sleep(300);
        scanner.stopScan();
        thread.join(15000);
        assertEquals("", result.get());
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void closeEndsScanning() throws InterruptedException {
        Thread thread = startScanning(new AtomicReference<String>());
        assertTrue(scanner.close());
        assertFalse(scanner.isScaning());
        thread.join(15000);
    }

    @Test
    public void callbackLengthMinusThreeKeepsWaitingAndZeroWakesWithEmpty() throws InterruptedException {
        // Closed, the engine decodes nothing: only this test's calls reach the callback.
        scanner.close();
        AtomicReference<String> result = new AtomicReference<String>();
        Thread thread = startScanning(result);
        // The callback is built by hand on the scanner, so the test itself chooses each result's
        // length.
        Barcode2DSoftHuace.Barcode2DScanCallback2 callback = new Barcode2DSoftHuace.Barcode2DScanCallback2(scanner);

        // A length of -3 must not end the wait: after 300 ms the thread is still alive and
        // isScaning is still true.
        callback.onScanComplete(1, -3, "MULTI".getBytes());
        thread.join(300);
        assertTrue(thread.isAlive());
        assertTrue(scanner.isScaning());

        // A length of 0 ends the wait with an empty string, whatever the bytes hold.
        callback.onScanComplete(2, 0, "IGNORED".getBytes());
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertEquals("", result.get());
        assertFalse(scanner.isScaning());
    }
}
