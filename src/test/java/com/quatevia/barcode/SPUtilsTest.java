/*
 * Stores one value of each type with SPUtils and reads most of them straight from the "share_data"
 * SharedPreferences, which fixes both the file name and each stored type. Int, boolean, float and
 * long keep their own types. A List, which has no preference type, is expected back as its
 * toString text "[1, 2]". getString gives the default for a key never written.
 */
package com.quatevia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SPUtilsTest {
    @Test
    public void storesEachTypeInShareDataAndReadsStringsBack() {
        Context context = RuntimeEnvironment.getApplication();
        SPUtils.put(context, "name", "scanner");
        SPUtils.put(context, "count", 3);
        SPUtils.put(context, "sound", true);
        SPUtils.put(context, "volume", 0.5f);
        SPUtils.put(context, "time", 1234567890123L);
        SPUtils.put(context, "list", Arrays.asList(1, 2));
        SPUtils.setBoolean(context, "vibrate", false);

        SharedPreferences preferences = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
        assertEquals(3, preferences.getInt("count", 0));
        assertTrue(preferences.getBoolean("sound", false));
        // A delta of 0 works because 0.5f is exact in binary.
        assertEquals(0.5f, preferences.getFloat("volume", 0f), 0f);
        assertEquals(1234567890123L, preferences.getLong("time", 0L));
        assertFalse(preferences.getBoolean("vibrate", true));
        assertEquals("scanner", SPUtils.getString(context, "name", "none"));
        assertEquals("[1, 2]", SPUtils.getString(context, "list", "none"));
        assertEquals("none", SPUtils.getString(context, "missing", "none"));
    }
}
