package com.custom;

import com.zebra.adc.decoder.Barcode2DWithSoft;

class Barcode2DSoftHuace$Barcode2DScanCallback implements Barcode2DWithSoft.ScanCallback {
    Barcode2DSoftHuace$Barcode2DScanCallback(Barcode2DSoftHuace owner) {
        super();
    }

    @Override
    public void onScanComplete(int i, int count, byte[] barcode) {
    }
}
