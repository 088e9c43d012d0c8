/*
 * Checks that signing in sends a usage log entry to the server's api/log, with level info and a
 * detail naming the auth event.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import medilink.server.MedilinkServer;

/** postAppLog: the sign-in's usage log entry reaches api/log. */
@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    @After
    public void endProcess() throws Exception {
        SessionHost.endProcess();
    }

    @Test
    public void theSignInIsLoggedAtTheStore() throws Exception {
        SessionHost.freeDevices(AppHost.USER);
        // Entries logged before this sign-in are skipped by count, so only the new ones are
        // searched.
        int before = AppHost.server().logEntries().size();
        SessionHost.startSignedIn(AppHost.USER, AppHost.PASSWORD);

        AppHost.waitFor(() -> AppHost.server().logEntries().stream().skip(before)
                .anyMatch(e -> e.operation().equals("認証")));
        MedilinkServer.LogEntry auth = AppHost.server().logEntries().stream().skip(before)
                .filter(e -> e.operation().equals("認証")).findFirst().get();
        assertEquals("info", auth.level());
        assertEquals("{\"event\":\"auth\"}", auth.detail());
    }
}
