package com.custom;

/**
 * Called by the scan engine when a decode has finished.
 */
public interface BarcodeScanCallback {
    /**
     * @param counter the engine's decode counter
     * @param length the byte length of the result; zero or negative when nothing was decoded
     * @param bytes the decoded bytes
     */
    void onScanComplete(int counter, int length, byte[] bytes);
}
