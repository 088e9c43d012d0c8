/*
 * Covers AuthActivity's sign-ins: the id/password form, built directly and filled by submit, and
 * the launcher's BAuthActivity path through SessionHost.startSignedIn. Successful sign-ins must
 * finish with RESULT_OK, keep the login in pref_login and seed the user's Firestore notebook
 * (eight tags, a first note and a UsersDatas document); the last test covers empty fields, a wrong
 * password and a full device list. Each test ends with SessionHost.endProcess.
 */
package com.zenterel.medilink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zenterel.medilink.adapter.SettingLogoutAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import medilink.server.MedilinkServer;

/**
 * AuthActivity's sign-ins: the id/password one (no screen of the app starts it, so it is started as its manifest entry
 * allows) and the launcher's (BAuthActivity, an AuthActivity), both ending in its seeding of a new user's notebook.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @After
    public void endProcess() throws Exception {
        SessionHost.endProcess();
    }

    private static void submit(AuthActivity auth, String user, String password) {
        ((EditText) auth.findViewById(R.id.loginEditText)).setText(user);
        ((EditText) auth.findViewById(R.id.passwordEditText)).setText(password);
        // The form reads both fields only on the OK click, so the texts are set first.
        auth.findViewById(R.id.okButton).performClick();
    }

    private static CharSequence error(AuthActivity auth, int id) {
        // Returns null when the field has no error; the wait below turns that into the string
        // "null" through String.valueOf.
        return ((EditText) auth.findViewById(id)).getError();
    }

    @Test
    public void signInAfterTheTermsSavesTheUserAndSeedsTheNotebook() throws Exception {
        SessionHost.newProcess(true);
        SessionHost.freeDevices(AppHost.USER);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String notes = "UsersWriteHistory/" + AppHost.USER;
        // Removing the first note and the user document first means the checks below can only pass
        // if this sign-in seeds them again.
        db.document(notes + "/write_histories/first_note_tab").delete();
        db.document("UsersDatas/" + AppHost.USER).delete();

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        submit(auth, AppHost.USER, AppHost.PASSWORD);
        // The terms modal must be accepted before the sign-in finishes the activity.
        SessionHost.dialog(auth, "modal").getView().findViewById(R.id.accsept_button).performClick();
        AppHost.waitFor(auth::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        SharedPreferences prefs = auth.getSharedPreferences("pref_login", Context.MODE_PRIVATE);
        // The sub of the signed-in user, the refresh token, the login and the password are each
        // expected in pref_login.
        assertEquals("5f0c1a2e-0001-4a00-9000-000000000001", prefs.getString("cognito-jwt-sub", null));
        assertFalse(prefs.getString("cognito-token-refresh", "").isEmpty());
        assertEquals(AppHost.USER, prefs.getString("login", null));
        assertEquals(AppHost.PASSWORD, prefs.getString("password", null));
        // Waits until exactly eight tags and the user document exist, then checks the first note
        // and the conversion flag.
        AppHost.waitFor(() -> db.collection(notes + "/tags").get().getResult().size() == 8
                && db.document("UsersDatas/" + AppHost.USER).get().getResult().exists());
        assertTrue(db.document(notes + "/write_histories/first_note_tab").get().getResult().exists());
        // getBoolean returns a Boolean, so comparing with Boolean.FALSE also fails when the field
        // is missing.
        assertEquals(Boolean.FALSE, db.document("UsersDatas/" + AppHost.USER).get().getResult().getBoolean("is_convert_from_evernote"));
    }

    @Test
    public void aNewUsersFirstSignInThroughTheLauncherSetsUpTheNotebookAndTheMemberId() throws Exception {
        // user3 has no notebook yet, so this sign-in is its first and must seed it under its sub.
        ActivityController<MLMainActivity> main = SessionHost.startSignedIn("user3@medilink.test", "medilink-pass3");
        String sub = MLSessionActivity.getUserId_2();
        assertEquals("5f0c1a2e-0003-4a00-9000-000000000003", sub);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        AppHost.waitFor(() -> db.collection("UsersWriteHistory/" + sub + "/tags").get().getResult().size() == 8
                && db.document("UsersDatas/" + sub).get().getResult().exists());

        NoteJobTest.openNotebook(main, "最初のノート");
        ActivityController<MLSettingActivity> settings = SettingsHost.openSettings(main);
        // The settings logout row must show user3's member id M000003.
        assertTrue(SettingsHost.bind(settings).stream().anyMatch(row -> row instanceof SettingLogoutAdapter.ViewHolder
                && "M000003".contentEquals(((SettingLogoutAdapter.ViewHolder) row).medilink_id.getText())));
        SettingsHost.leave(settings, main);
    }

    @Test
    public void emptyFieldsWrongPasswordAndAFullDeviceList() throws Exception {
        SessionHost.newProcess(true);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        MLSessionActivity.setTearmOfService(true);

        // A password of one space counts as empty, just as the empty login does.
        submit(auth, "", " ");
        assertEquals(auth.getText(R.string.errorEmptyLogin), error(auth, R.id.loginEditText));
        assertEquals(auth.getText(R.string.errorEmptyPassword), error(auth, R.id.passwordEditText));

        submit(auth, AppHost.USER, "wrong-password");
        // A wrong password shows the server's ME001_003 code in the login field's error.
        AppHost.waitFor(() -> String.valueOf(error(auth, R.id.loginEditText)).contains("ME001_003"));

        // user2's device list is full: the sign-in lists the devices, and removing one lets it through
        String user2 = "user2@medilink.test";
        List<MedilinkServer.Device> before = AppHost.server().devices(user2);
        submit(auth, user2, "medilink-pass2");
        RecyclerView list = SessionHost.dialog(auth, "device_fragment_dialog").getView().findViewById(R.id.devicelist);
        // One row per registered device, so the dialog lists all of them before the first is
        // tapped.
        AppHost.waitFor(() -> list.getChildCount() == before.size());
        // Tapping a row removes that device and lets the sign-in through.
        list.getChildAt(0).performClick();
        AppHost.waitFor(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        List<MedilinkServer.Device> after = AppHost.server().devices(user2);
        // The tapped device is gone while the count is unchanged, because this device took its
        // place.
        assertFalse(after.contains(before.get(0)));
        assertEquals(before.size(), after.size());
    }
}
