/*
 * Checks that turning automatic time off in global settings makes the resumed main screen show a
 * modal dialog that cannot be cancelled, and that its button closes the dialog and finishes the
 * activity.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The automatic-time check every screen makes when it resumes. */
@RunWith(RobolectricTestRunner.class)
public class TimeCheckTest {

    @After
    public void endProcess() throws Exception {
        SessionHost.endProcess();
    }

    @Test
    public void withAutomaticTimeOffADialogBlocksTheScreenAndItsButtonClosesIt() throws Exception {
        SessionHost.newProcess(true);
        // AUTO_TIME is set to 0 before the activity is built, so the resume check sees it off.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        MLMainActivity main = Robolectric.buildActivity(MLMainActivity.class).setup().get();

        DialogFragment dialog = SessionHost.dialog(main, "modal2");
        assertFalse(dialog.isCancelable());
        dialog.getView().findViewById(R.id.cansel_button).performClick();
        // Lets pending work run so the dialog removal and finish are visible to the asserts.
        SessionHost.idle();
        assertFalse(dialog.isAdded());
        assertTrue(main.isFinishing());
    }
}
