/*
 * Shows an update prompt whose title and message come from the Remote Config keys update_title and
 * update_message, plus one button that opens the update_action value as a URI through an
 * ACTION_VIEW intent. newInstance hands out one shared static instance, and onDestroy releases it
 * so that a later call builds a fresh dialog.
 */
package com.zenterel.medilink;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class AppUpdataeDialog extends TermofServiceDialog {

    // Fields
    private View view;
    /**
     * Stays null between a destroy and the next newInstance call.
     */
    private static AppUpdataeDialog instance1 = null;


    public static AppUpdataeDialog newInstance(Activity activity) {


        // Only the first call creates the dialog. Every later call returns that same static
        // object until the dialog is destroyed, so the empty arguments bundle is set once.
        if(instance1 == null)
        {
            //インスタンスがまだ存在しない場合、インスタンスを生成。
            instance1 = new AppUpdataeDialog();
            Bundle args = new Bundle();
            instance1 .setArguments(args);
        }
        return instance1 ;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static is cleared only while it still points at this object, so destroying an older
        // dialog cannot drop a newer one that newInstance has already handed out.
        if (instance1 == this) {
            instance1 = null;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bottomsheet_update, container, false);
        TextView title = view.findViewById(R.id.textView4);
        TextView message = view.findViewById(R.id.update_message);
        // Values come from the Remote Config set that is active when the view is built, so later
        // activated values appear only after the view is created again.
        String update_title = FirebaseRemoteConfig.getInstance().getString("update_title");
        String update_message = FirebaseRemoteConfig.getInstance().getString("update_message");
        String update_action = FirebaseRemoteConfig.getInstance().getString("update_action");

        title.setText(update_title);
        message.setText(update_message);
        final Button button1 = view.findViewById(R.id.accsept_button);
        button1.setText(R.string.dialog_update_send);
        button1.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(update_action));
            // A URI with no matching handler raises ActivityNotFoundException, which is only
            // logged; the listener never dismisses the dialog in either case.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("debug", "No activity can open update_action", e);
            }
            Log.d("debug", "button1, Perform action on click");
                }
        );



        return view;
    }


}
