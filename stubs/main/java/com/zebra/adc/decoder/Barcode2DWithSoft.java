/*
 * STAND-IN, not the scan engine's SDK. The real SDK drives the handheld's 2D scan engine, which
 * these machines lack and no registry serves; this plain class plays the engine for the tests and
 * the example: it decodes, on a thread of its own, the label that the host put in front of it.
 */
package com.zebra.adc.decoder;

import android.content.Context;

import com.custom.BarcodeScanCallback;

import java.nio.charset.StandardCharsets;

public class Barcode2DWithSoft {
    /** How long the engine takes to decode a label. */
    public static final long DECODE_MILLIS = 200;
    /** How long the engine tries before it reports that it found no label. */
    static final long NO_LABEL_MILLIS = 2000;

    public interface ScanCallback {
        void onScanComplete(int i, int length, byte[] data);
    }

    /** The text of the label in front of the engine; null when there is none. */
    private static volatile String label;
    /** How long the engine takes to decode a label; 0 reports it before scan() returns. */
    private static volatile long decodeMillis = DECODE_MILLIS;

    private boolean opened = false;
    private ScanCallback scanCallback;
    private BarcodeScanCallback scanCallback2;
    private int counter = 0;
    private Thread decoder;

    protected Barcode2DWithSoft() {
    }

    /** What the host puts in front of the engine: a label's text, or null for none. */
    public static void setLabel(String text) {
        label = text;
    }

    /** How long the engine takes to decode a label, in ms. */
    public static void setDecodeMillis(long millis) {
        decodeMillis = millis;
    }

    public synchronized boolean open(Context context) {
        opened = true;
        return true;
    }

    public synchronized boolean close() {
        stopScan();
        opened = false;
        return true;
    }

    public void setScanCallback(ScanCallback callback) {
        scanCallback = callback;
    }

    public void setScanCallback2(BarcodeScanCallback callback) {
        scanCallback2 = callback;
    }

    /**
     * Starts a decode. It reports the label's bytes and their length to both callbacks, or a
     * length of -1 when no label was found or the decode was stopped. Does nothing while closed.
     */
    public synchronized void scan() {
        if (!opened) {
            return;
        }
        final int count = ++counter;
        final long millis = decodeMillis;
        decoder = new Thread() {
            @Override
            public void run() {
                String text = label;
                byte[] data = new byte[0];
                int length = -1;
                try {
                    Thread.sleep(text == null ? NO_LABEL_MILLIS : millis);
                    if (text != null) {
                        data = text.getBytes(StandardCharsets.UTF_8);
                        length = data.length;
                    }
                } catch (InterruptedException stopped) {
                }
                if (scanCallback != null) {
                    scanCallback.onScanComplete(count, length, data);
                }
                if (scanCallback2 != null) {
                    scanCallback2.onScanComplete(count, length, data);
                }
            }
        };
        decoder.start();
        if (millis == 0) {
            try {
                decoder.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Ends a running decode. */
    public synchronized void stopScan() {
        if (decoder != null) {
            decoder.interrupt();
            decoder = null;
        }
    }
}
