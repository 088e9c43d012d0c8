/*
 * Forwards a finished Firestore task to BaristaSyncService.onTaskComplete together with the eight
 * document references, the counter and the two strings it was built with. The listener has no
 * logic of its own. It carries the service's per-call values alongside an asynchronous task, so
 * the service can handle the completion with the same arguments it held when it built the
 * listener.
 */
package com.zenterel.medilink.loader;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;

import java.util.concurrent.atomic.AtomicInteger;

public final class BaristaSyncCompleteListener implements OnCompleteListener {

    public final DocumentReference reference1;
    public final DocumentReference reference2;
    public final DocumentReference reference3;
    public final DocumentReference reference4;
    public final DocumentReference reference5;
    public final DocumentReference reference6;
    public final DocumentReference reference7;
    public final DocumentReference reference8;
    /**
     * Held by reference, so any increment the service makes through it is seen by every other
     * holder of this same AtomicInteger instance.
     */
    public final AtomicInteger counter;
    public final String text1;
    public final String text2;
    public final BaristaSyncService service;

    public BaristaSyncCompleteListener(BaristaSyncService svc,
                                       DocumentReference r1, DocumentReference r2, DocumentReference r3,
                                       DocumentReference r4, DocumentReference r5, DocumentReference r6,
                                       DocumentReference r7, DocumentReference r8, AtomicInteger cnt,
                                       String t1, String t2) {
        this.service = svc;
        this.reference1 = r1;
        this.reference2 = r2;
        this.reference3 = r3;
        this.reference4 = r4;
        this.reference5 = r5;
        this.reference6 = r6;
        this.reference7 = r7;
        this.reference8 = r8;
        this.counter = cnt;
        this.text1 = t1;
        this.text2 = t2;
    }

    @Override
    public final void onComplete(Task task) {
        // The argument order must match onTaskComplete's parameter list: references one to eight,
        // then the counter, the two strings and the task last.
        service.onTaskComplete(reference1, reference2, reference3,
                reference4, reference5, reference6,
                reference7, reference8, counter,
                text1, text2, task);
    }
}
