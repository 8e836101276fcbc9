/*
 * Reads values through the ADShow singleton from the configuration it loads for the Robolectric
 * application: position and app ids by position type, group and platform, a slot's closeFlag, and
 * the report switch.
 */
package com.calvoria.ij.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ADShowTest {

    @Test
    public void answersIdsFromTheShippedConfiguration() {
        Context context = RuntimeEnvironment.getApplication();
        ADShow show = ADShow.getInstance();
        assertEquals("p10", show.getPOSID(context, 10, "0", 1));
        assertEquals("f9", show.getPOSID(context, 9, "0", 4));
        assertEquals("g5", show.getPOSID(context, 5, "GroupIndex", 1));
        assertEquals("fad_app", show.getAppId(context, 2, "0", 4));
        assertEquals(1, show.getSlot(context, 0, "0", 1).closeFlag);
        assertTrue(ADShow.isReport(context));

        // Missing entries give an empty string for ids and null for a slot. This covers an
        // unconfigured type or platform, the unknown group "nobody", and type 42.
        assertEquals("", show.getPOSID(context, 3, "0", 4));
        assertEquals("", show.getAppId(context, 3, "nobody", 1));
        assertEquals("", show.getPOSID(context, 42, "0", 1));
        assertNull(show.getSlot(context, 10, "0", 2));
    }
}
