// Stand-in for Google Play services' OssLicensesMenuActivity, written from this app's calls
// (SettingArrayAdapter starts it from the "disp_lisence" setting). Lists the open source libraries
// this app is built with, in a ListView made in code.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a fixed list of library names with no click handling, unlike Play services, whose activity
 * lists the licenses gathered at build time and opens each one's text when tapped.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String[] LIBRARIES = {
            "AndroidX",
            "Material Components for Android",
            "Firebase Android SDK",
            "Google Play services",
            "ExoPlayer",
            "Volley",
            "Glide",
            "Stetho",
            "Realm Java",
            "Evernote SDK for Android",
            "Evernote Java API",
            "JWTDecode.Android",
            "AndroidViewAnimations",
            "AHBottomNavigation",
            "FlexboxLayout",
            "MaterialTapTargetPrompt",
            "zt-zip",
            "Kotlin",
            "Gson",
            "Guava",
            "Alerter",
            "PhotoView",
            "FloatingTextButton",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("オープンソースライセンス");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
