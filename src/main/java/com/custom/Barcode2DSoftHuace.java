/*
 * Turns the decoder's asynchronous scan into a blocking call. startScan marks a scan as in
 * progress, clears the stored barcode, starts the decoder and then waits on objectLock for up to
 * 10 seconds. Barcode2DScanCallback2, registered in open, stores the decoded text, clears the flag
 * and wakes the waiting thread. Because the callbacks are registered only when open succeeds, open
 * must come before startScan or every wait runs to its timeout.
 */
package com.custom;

import android.content.Context;
import android.util.Log;

import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.util.concurrent.atomic.AtomicBoolean;

public class Barcode2DSoftHuace extends Barcode2DWithSoft {
    static String TAG = "Barcode2DSoftToHuace";
    static boolean debug = false;
    /**
     * Shared instance, created on the first getInstance_2 call and then returned to every caller.
     */
    private static Barcode2DSoftHuace single;
    // AtomicBoolean - a class that provides atomic read/write on boolean.
    // Set while a scan is in progress and cleared by the scan callback,
    // so the variable is not private.
    AtomicBoolean scaning = new AtomicBoolean(false);
    /**
     * Delivers the decode result; it holds this owner so it can set the barcode, clear scaning and
     * notify.
     */
    private Barcode2DScanCallback2 barcode2DScanCallback2 = new Barcode2DScanCallback2(this);
    /**
     * Registered alongside the other callback, but its handler ignores the result.
     */
    private Barcode2DScanCallback barcode2DScanCallback = new Barcode2DScanCallback(this);

    /**
     * Monitor shared by waitScanResult and notifyScanResult; both must synchronize on the same
     * object for wait and notifyAll to pair up.
     */
    private Object objectLock = new Object();
    /**
     * Last decoded text; the empty string means no result for the current scan.
     */
    private String barcode = "";

    private String getBarcodeData() {
        if(Barcode2DSoftHuace.debug) {
            Log.i(Barcode2DSoftHuace.TAG, "getBarcodeData barcode=" + this.barcode);
        }
        return this.barcode;
    }

    /**
     * The object is created under the class lock, so concurrent first calls still get one
     * instance.
     */
    public static Barcode2DSoftHuace getInstance_2() {
        synchronized(Barcode2DSoftHuace.class) {
            if(Barcode2DSoftHuace.single == null) {
                synchronized(Barcode2DSoftHuace.class) {
                    if(Barcode2DSoftHuace.single == null) {
                        Barcode2DSoftHuace.single = new Barcode2DSoftHuace();
                    }
                }
            }
            return Barcode2DSoftHuace.single;
        }
    }

    /**
     * Hands out the same singleton, typed as the base decoder.
     */
    public static Barcode2DWithSoft getInstance() {
        return Barcode2DSoftHuace.getInstance_2();
    }

    /**
     * Wakes any thread blocked in waitScanResult; notifyAll must be called while holding
     * objectLock, or it throws IllegalMonitorStateException.
     */
    final void notifyScanResult() {
        synchronized(this.objectLock) {
            if(Barcode2DSoftHuace.debug) {
                Log.i(Barcode2DSoftHuace.TAG, "notifyScanResult");
            }

            this.objectLock.notifyAll();
        }
    }

    final void setBarcodeData(String barcode) {
        if(Barcode2DSoftHuace.debug) {
            Log.i(Barcode2DSoftHuace.TAG, "setBarcodeData barcode=" + barcode);
        }

        this.barcode = barcode;
    }

    /**
     * Returns the stored barcode, or the empty string if the wait is interrupted.
     */
    private String waitScanResult() {
        synchronized(this.objectLock) {
            try {
                // Waits at most 10 seconds, and not at all when the result came first. On timeout
                // the barcode is still the empty string set by startScan.
                if(this.scaning.get()) {
                    this.objectLock.wait(10000);
                }
                return this.getBarcodeData();
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @Override
    public synchronized boolean close() {
        boolean closed = super.close();
        this.scaning.set(false);
        return closed;
    }

    public boolean isScaning() {
        return this.scaning.get();
    }

    @Override
    public synchronized boolean open(Context context) {
        boolean opened = super.open(context);
        if(opened) {
            setScanCallback2(this.barcode2DScanCallback2);
            setScanCallback(this.barcode2DScanCallback);
        }
        return opened;
    }

    /**
     * Blocks the caller until the decoder reports or 10 seconds pass, so it should not run on a
     * thread that must stay responsive.
     */
    public String startScan() {
        this.scaning.set(true);  //Mark the scan as in progress.
        // Clearing first keeps a timed-out scan from returning the previous scan's barcode.
        this.setBarcodeData("");
        super.scan();
        return this.waitScanResult();
    }

    @Override  //Call the superclass (parent class) stopScan() method.
    public void stopScan() {
        super.stopScan();
    }

    static class Barcode2DScanCallback implements Barcode2DWithSoft.ScanCallback {
        Barcode2DScanCallback(Barcode2DSoftHuace owner) {
        }

        @Override
        public void onScanComplete(int i, int count, byte[] barcode) {
        }
    }

    // Called when the decoding has finished with the result length and bytes.
    static class Barcode2DScanCallback2 implements BarcodeScanCallback {
        final Barcode2DSoftHuace owner;
        Barcode2DScanCallback2(Barcode2DSoftHuace owner) {
            this.owner = owner;
        }

        @Override
        public void onScanComplete(int counter, int length, byte[] bytes) {
            if(Barcode2DSoftHuace.debug) {
                Log.i(Barcode2DSoftHuace.TAG, "onScanComplete length=" +
                        length);
            }
            // A -3 status neither clears scaning nor notifies, so the caller keeps waiting for a
            // later callback or the timeout.
            if(length == -3) {
                Log.i(Barcode2DSoftHuace.TAG,
                    "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
            } else {
                // A length of zero or below, other than -3, leaves the barcode empty but still
                // ends the wait, so startScan returns "".
                if(length >= 1) {
                    // Only the first length bytes are used, decoded with the platform default
                    // charset; for example, length 5 yields a five-byte string even if the array
                    // is longer.
                    String data = new String(bytes, 0, length);
                    this.owner.setBarcodeData(data);
                }
                this.owner.scaning.set(false);
                this.owner.notifyScanResult();
            }
        }
    }
}
