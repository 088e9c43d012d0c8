package com.zenterel.medilink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.measurement.AppMeasurementService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for Firebase Analytics: Android grants the app's normal permissions (INTERNET) at install and
 * binds the measurement library's AppMeasurementService when the library asks; Robolectric does neither. The events
 * the app logs are then kept by the library in its own store (google_app_measurement.db, table raw_events).
 */
final class AnalyticsHost {

    private AnalyticsHost() {
    }

    /** Call before the app starts logging (before AppHost.startSignedIn). */
    static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Intent start = new Intent("com.google.android.gms.measurement.START");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AppMeasurementService.class),
                Robolectric.buildService(AppMeasurementService.class, start).create().get().onBind(start));
    }

    /** The names of the events the library has kept so far. */
    static List<String> events(Context context) {
        List<String> names = new ArrayList<>();
        File file = context.getDatabasePath("google_app_measurement.db");
        if (!file.exists()) {
            return names;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select name from raw_events", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } catch (RuntimeException e) {
            // the library has not made its tables yet
        }
        return names;
    }
}
