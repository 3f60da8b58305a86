package com.custom;

import android.util.Log;

// Called when the decoding has finished with the result length and bytes.
class Barcode2DSoftHuace$Barcode2DScanCallback2 implements BarcodeScanCallback {
    final Barcode2DSoftHuace owner;
    Barcode2DSoftHuace$Barcode2DScanCallback2(Barcode2DSoftHuace owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onScanComplete(int counter, int length, byte[] bytes) {
        if(Barcode2DSoftHuace.debug) {
            Log.i(Barcode2DSoftHuace.TAG, "onScanComplete length=" +
                    length);
        }
        // A length of -3 does not finish the scan, so the waiting thread is not woken and scaning
        // stays set.
        if(length == -3) {
            Log.i(Barcode2DSoftHuace.TAG,
                "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
        } else {
            // Zero or other negative lengths still wake the waiter but keep the barcode empty.
            if(length >= 1) {
                // Decodes with the platform default charset.
                String data = new String(bytes, 0, length);
                this.owner.setBarcodeData(data);
            }
            this.owner.scaning.set(false);
            this.owner.notifyScanResult();
        }
    }
}
