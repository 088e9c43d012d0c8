/*
 * Checks the token storage helpers: a saved token reads back equal, nothing is read before a save,
 * and a token saved with a limit date of 0 reads back as null.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Uses a plain Application, so the app's own application class is not started for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserStorageTest {

    @Test
    public void baristaTokenIsSavedAndReadBackThroughPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(UserStorageKt.getBaristaToken(context));

        UserStorageKt.saveBaristaToken(context, new BaristaToken("access", "refresh", 100L, 200L));

        assertEquals(new BaristaToken("access", "refresh", 100L, 200L), UserStorageKt.getBaristaToken(context));
    }

    @Test
    public void tokenWithoutLimitDateCountsAsNoToken() {
        Context context = RuntimeEnvironment.getApplication();
        // The third constructor value is the limit date, and 0 here makes the read return null.
        UserStorageKt.saveBaristaToken(context, new BaristaToken("access", "refresh", 0L, 200L));
        assertNull(UserStorageKt.getBaristaToken(context));
    }
}
