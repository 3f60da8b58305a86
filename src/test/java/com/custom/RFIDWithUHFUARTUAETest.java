/*
 * Puts tags into the shared DeviceAPI field and reads them back through RFIDWithUHFUARTUAE. It
 * checks single inventory, draining the buffer, and how tamper-alarm mode decides whether
 * getTamper is null. DeviceAPI is a singleton, so emptyField frees the reader and clears the tags
 * after each test; without that, tags and tamper mode would carry into the next test.
 */
package com.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFUARTUAETest {
    private static final String TAMPERED = "E28011700000020F1A2B3C4D";
    private static final String INTACT = "E2801170000002AA55667788";

    /**
     * Typed as the base class, yet inventorySingleTag and readTagFromBuffer still follow the
     * subclass's tamper-alarm mode, as tamperAlarmModeReportsTamperUntilEpcModeOrFree shows.
     */
    private final RFIDWithUHFUART reader = RFIDWithUHFUARTUAE.getInstance();

    @After
    public void emptyField() {
        reader.free();
        DeviceAPI.getInstance().clearTags();
    }

    @Test
    public void inventorySingleTagReturnsTheTagInTheField() {
        // An empty field gives null, not a tag with an empty EPC.
        assertNull(reader.inventorySingleTag());
        DeviceAPI.getInstance().putTag(INTACT, false);
        UHFTAGInfo tag = reader.inventorySingleTag();
        assertEquals(INTACT, tag.getEPC());
        // In plain EPC mode the tamper state is null even though the tag was put as intact.
        assertNull(tag.getTamper());
    }

    @Test
    public void readTagFromBufferReturnsEachTagOnce() {
        DeviceAPI.getInstance().putTag(TAMPERED, true);
        DeviceAPI.getInstance().putTag(INTACT, false);
        // The buffer gives the tags back in the order they were put, then null once it is empty.
        assertEquals(TAMPERED, reader.readTagFromBuffer().getEPC());
        assertEquals(INTACT, reader.readTagFromBuffer().getEPC());
        assertNull(reader.readTagFromBuffer());
    }

    @Test
    public void tamperAlarmModeReportsTamperUntilEpcModeOrFree() {
        RFIDWithUHFUARTUAE uae = (RFIDWithUHFUARTUAE) reader;
        DeviceAPI.getInstance().putTag(TAMPERED, true);
        DeviceAPI.getInstance().putTag(INTACT, false);

        assertTrue(uae.setEPCAndTamperAlarmMode());
        // A single inventory returns the first tag put and leaves it in the buffer: the next
        // buffer read still gives TAMPERED before INTACT.
        UHFTAGInfo single = reader.inventorySingleTag();
        assertEquals(TAMPERED, single.getEPC());
        assertTrue(single.getTamper());
        assertTrue(reader.readTagFromBuffer().getTamper());
        UHFTAGInfo intact = reader.readTagFromBuffer();
        assertEquals(INTACT, intact.getEPC());
        assertFalse(intact.getTamper());
        assertNull(reader.readTagFromBuffer());

        assertTrue(reader.setEPCMode());
        // setEPCMode switches the same tag back to a null tamper state.
        assertNull(reader.inventorySingleTag().getTamper());

        assertTrue(uae.setEPCAndTamperAlarmMode());
        assertTrue(reader.inventorySingleTag().getTamper());
        // free also ends tamper-alarm mode: reads still work afterwards but report a plain EPC.
        assertTrue(reader.free());
        UHFTAGInfo plain = reader.inventorySingleTag();
        assertEquals(TAMPERED, plain.getEPC());
        assertNull(plain.getTamper());
    }
}
