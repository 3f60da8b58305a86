/*
 * Extends the UART UHF reader so that tag reads can switch to a mode that returns EPC together
 * with tamper-alarm data. A flag set by setEPCAndTamperAlarmMode and cleared by setEPCMode or free
 * decides whether inventorySingleTag and readTagFromBuffer go to UHFCustomAPI or to the base
 * reader. The mode-changing and reading methods are synchronized on the instance, so a read does
 * not see the flag change halfway through. One shared instance comes from getInstance_2.
 */
package com.custom;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.UHFCustomAPI;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.StringUtility;

public class RFIDWithUHFUARTUAE  extends RFIDWithUHFUART {
    private static final String TAG = StringUtility.TAG + "UHFUARTUAE";
    private static RFIDWithUHFUARTUAE single;
    /**
     * True only after the device accepted the tamper-alarm mode.
     */
    private boolean isEPCAndTamperAlarmMode = false;

    protected RFIDWithUHFUARTUAE() { }

    public static RFIDWithUHFUARTUAE getInstance_2() {
        synchronized(RFIDWithUHFUARTUAE.class) {
            if(single == null) {
                synchronized(RFIDWithUHFUARTUAE.class) {
                    if(single == null) {
                        single = new RFIDWithUHFUARTUAE();
                    }
                }
            }
            return single;
        }
    }

    public static RFIDWithUHFUART getInstance() { return RFIDWithUHFUARTUAE.getInstance_2(); }

    @Override
    public boolean free() {
        // Reset before releasing the reader so a later session starts with the default reads.
        isEPCAndTamperAlarmMode = false;
        return super.free();
    }

    @Override
    public synchronized UHFTAGInfo inventorySingleTag() {
        if(isEPCAndTamperAlarmMode) {
            return UHFCustomAPI.getInstance().readTagEPCAndTamperAlarm(true);
        }

        return super.inventorySingleTag();
    }

    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        if(isEPCAndTamperAlarmMode) {
            return UHFCustomAPI.getInstance().readTagEPCAndTamperAlarm(false);
        }

        return super.readTagFromBuffer();
    }

    public synchronized boolean setEPCAndTamperAlarmMode() {
        // The flag changes only when the device call succeeds; on failure the previous mode stays
        // in effect.
        if(UHFCustomAPI.getInstance().setEPCAndTamperAlarm()) {
            this.isEPCAndTamperAlarmMode = true;
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean setEPCMode() {
        // Leaving tamper-alarm mode also depends on the device accepting EPC mode; if that fails,
        // the flag stays set.
        if(super.setEPCMode()) {
            this.isEPCAndTamperAlarmMode = false;
            return true;
        }
        return false;
    }
}
