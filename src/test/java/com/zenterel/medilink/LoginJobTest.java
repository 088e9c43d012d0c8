package com.zenterel.medilink;

import androidx.recyclerview.widget.RecyclerView;

import com.zenterel.medilink.loader.LoginJobService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** LoginJobService, the background sign-in with the stored id and password (JobScheduler runs it; nothing in the app schedules it). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @After
    public void endProcess() throws Exception {
        SessionHost.endProcess();
    }

    @Test
    public void aFullDeviceListReachesTheMainScreensDeviceDialog() throws Exception {
        SessionHost.newProcess(true);
        MLMainActivity main = Robolectric.buildActivity(MLMainActivity.class).setup().get();
        // what AuthActivity's sign-in stored for user2, whose device list is full
        MLSessionActivity.pref_login.edit().putString("login", "user2@medilink.test").putString("password", "medilink-pass2").commit();

        Robolectric.buildService(LoginJobService.class).create().get().onStartJob(null);

        RecyclerView list = SessionHost.dialog(main, "device_fragment_dialog").getView().findViewById(R.id.devicelist);
        AppHost.waitFor(() -> list.getChildCount() == AppHost.server().devices("user2@medilink.test").size());
    }
}
