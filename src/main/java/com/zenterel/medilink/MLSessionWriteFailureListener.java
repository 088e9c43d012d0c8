/*
 * Failure callback for a Play services Task that logs the exception as a warning and takes no
 * further action on the write.
 */
package com.zenterel.medilink;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

class MLSessionWriteFailureListener implements OnFailureListener {

    final MLSessionActivity activity;

    MLSessionWriteFailureListener(final MLSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Log.w("AP005", "Error writing document", e);
    }
}
