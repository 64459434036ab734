/*
 * Checks that a MyLogger line carries the thread name, file, line number and method of its call.
 * Robolectric's ShadowLog captures the output, so the tag's last entry can be compared in full.
 */
package com.velmetia.libutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import rw.mopay.schoolmopaypos.AppTest;

@RunWith(RobolectricTestRunner.class)
public class MyLoggerTest extends AppTest {

    @Test
    public void linesCarryTheCallersPlace() {
        // The line number is read on the same line as the log call, so it is the call's own line.
        int line = new Throwable().getStackTrace()[0].getLineNumber(); MyLogger.kLog().i("card read");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("VELMETIA");
        assertEquals("@BETA@[ " + Thread.currentThread().getName() + ": MyLoggerTest.java:" + line
                + " linesCarryTheCallersPlace ] - card read", logs.get(logs.size() - 1).msg);
    }
}
