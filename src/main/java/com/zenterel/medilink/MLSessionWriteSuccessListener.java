/*
 * A success callback that chains a second Firestore write. When the first task succeeds, it logs
 * and then commits the WriteBatch it was given, so the batch starts only after the earlier write
 * has finished. The batch result goes to an empty completion listener, so a failed commit is
 * neither logged nor reported.
 */
package com.zenterel.medilink;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.WriteBatch;

class MLSessionWriteSuccessListener implements OnSuccessListener<Void> {

    final MLSessionActivity activity;

    final WriteBatch batch;

    MLSessionWriteSuccessListener(
            final MLSessionActivity activity,
            final WriteBatch batch) {
        this.activity = activity;
        this.batch = batch;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.d("AP005", "DocumentSnapshot successfully written!");
        // A WriteBatch can be committed only once and throws if commit is called again, so each
        // instance should be attached to a single task.
        this.batch.commit()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {}
                });
    }
}
