/*
 * Checks that OnePassLogger lines reach logcat only while writable logs are on, either globally or
 * for the line's tag.
 */
package com.dalleria.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OnePassLoggerTest {

    @After
    public void tearDown() {
        // The switches are static, so the global one is turned off again to keep later tests from
        // inheriting it.
        OPLoggerManager.SetIsWritableLog(false);
    }

    @Test
    public void linesReachLogcatOnlyWhileWritableLogsAreOn() {
        OPLoggerManager.SetIsWritableLog(false);
        OnePassLogger.d("OPTest", "start", "hidden");
        assertTrue(ShadowLog.getLogsForTag("OPTest").isEmpty());

        OPLoggerManager.SetIsWritableLog(true);
        OnePassLogger.e("OPTest", "Session", "start", "failed");

        // Exactly one line arrives, because the debug call made while logs were off left nothing.
        assertEquals(1, ShadowLog.getLogsForTag("OPTest").size());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("OPTest").get(0);
        assertEquals(Log.ERROR, item.type);
        assertTrue(item.msg.contains("Session"));
        assertTrue(item.msg.contains("failed"));
    }

    @Test
    public void aTagsOwnSwitchDecidesWhileTheGlobalSwitchIsOff() {
        OPLoggerManager.SetIsWritableLog(false);
        OPLoggerManager.SetIsWritableLog(true, "DrvTagC");
        OPLoggerManager.SetIsWritableLog(false, "DrvTagD");

        OnePassLogger.w("DrvTagD", "start", "off");
        OnePassLogger.w("DrvTagC", "start", "on");

        // With the global switch off, DrvTagD's own off switch silences it while DrvTagC's own on
        // switch lets its line through.
        assertTrue(ShadowLog.getLogsForTag("DrvTagD").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("DrvTagC").size());
    }
}
