package com.zenterel.medilink;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import medilink.server.MedilinkServer;

/** Host helpers of the sign-in, session and device tests. */
final class SessionHost {

    private SessionHost() {
    }

    /**
     * Forgets the WorkManager of an earlier test in this JVM (its statics outlive the test's
     * application), so that this test's application gets its own, as at a process start.
     */
    static void newProcess(boolean initWorkManager) throws Exception {
        endProcess();
        AppHost.server();
        if (initWorkManager) {
            AppHost.processName();
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
    }

    /**
     * Leaves no WorkManager behind for the next test (which may start through AppHost alone), and
     * no answer of the app's requests still on their way to be delivered in the next test.
     */
    static void endProcess() throws Exception {
        if (MLSessionActivity.mQueue != null) {
            MLSessionActivity.mQueue.cancelAll(request -> true);
        }
        AppHost.forgetWorkManager();
    }

    /** The user has removed the phones of earlier tests on the store's device page. */
    static void freeDevices(String user) {
        MedilinkServer server = AppHost.server();
        for (MedilinkServer.Device d : server.devices(user)) {
            server.removeDevice(user, d.key());
        }
    }

    /** A new process whose launcher signs in (AppHost.startSignedIn). */
    static ActivityController<MLMainActivity> startSignedIn(String user, String password) throws Exception {
        newProcess(false);
        return AppHost.startSignedIn(user, password);
    }

    /** The dialog shown under the tag, once it is up. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
