package com.zenterel.medilink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import medilink.server.MedilinkServer;

/** The host's part in the tests: the server stand-in, the browser's sign-in round trip, time passing on the main looper. */
public final class AppHost {
    public static final String USER = "user1@medilink.test";
    public static final String PASSWORD = "medilink-pass1";
    private static MedilinkServer server;

    private AppHost() {
    }

    /** One server stand-in per test JVM; MLConst reads its address from medilink.server. */
    public static synchronized MedilinkServer server() {
        if (server == null) {
            server = MedilinkServer.start(0);
        }
        System.setProperty("medilink.server", server.baseUrl());
        return server;
    }

    /** Runs the main looper (and lets background requests finish) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android gives the app's process the package name as its ApplicationInfo.processName; Robolectric's parser leaves
     * it null and its package manager fills it only on a shared ApplicationInfo, which the application's own is not once
     * the application has meta-data. WorkManager compares it with the process's name and schedules nothing in another.
     */
    static void processName() {
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
    }

    /** Every row of the list as its adapter binds it (none while the list has no adapter). */
    static List<RecyclerView.ViewHolder> bind(RecyclerView list) {
        List<RecyclerView.ViewHolder> holders = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            holders.add(holder);
        }
        return holders;
    }

    /** The next service the app started, passing over the one the analytics library starts for itself. */
    static Intent nextStartedService() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (next != null && next.getComponent() != null
                && next.getComponent().getClassName().startsWith("com.google.android.gms.measurement."));
        return next;
    }

    /** The browser: signs in on the login page the app opened and returns the redirect to the app. */
    public static Uri signInOnLoginPage(Uri loginPage, String user, String password) throws Exception {
        URL url = new URL(loginPage + "&login=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location == null ? null : Uri.parse(location);
    }

    /**
     * WorkManager is the host's scheduler; on a device androidx.startup initialises it at process start, so an
     * earlier test's instance (its statics outlive that test's application) is forgotten first.
     */
    static void forgetWorkManager() throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Starts the launcher as Android would and does the host's part of sign-in: the login page the
     * app opens returns its code to BAuthActivity, whose result goes back to the launcher.
     */
    public static ActivityController<MLMainActivity> startSignedIn(String user, String password) throws Exception {
        server();
        processName();
        forgetWorkManager();
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        // the user allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MLMainActivity> main = Robolectric.buildActivity(MLMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowActivity shadowMain = shadowOf(main.get());
        for (int round = 0; round < 3; round++) {
            ShadowActivity.IntentForResult auth = shadowMain.getNextStartedActivityForResult();
            while (auth != null && (auth.intent.getComponent() == null
                    || !auth.intent.getComponent().getClassName().equals(BAuthActivity.class.getName()))) {
                auth = shadowMain.getNextStartedActivityForResult();
            }
            if (auth == null) {
                break;
            }
            ActivityController<BAuthActivity> bauth = Robolectric.buildActivity(BAuthActivity.class, auth.intent).setup();
            Intent browser = shadowOf(bauth.get()).getNextStartedActivity();
            if (browser != null && browser.getData() != null) {
                Uri callback = signInOnLoginPage(browser.getData(), user, password);
                bauth.newIntent(new Intent(Intent.ACTION_VIEW, callback));
                waitFor(() -> bauth.get().isFinishing());
            }
            ShadowActivity shadowAuth = shadowOf(bauth.get());
            shadowMain.receiveResult(auth.intent, shadowAuth.getResultCode(), shadowAuth.getResultIntent());
            bauth.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /** Saves what the activity's window shows as a PNG (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
