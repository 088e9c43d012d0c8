// Stand-in for Firebase Functions' FirebaseFunctions, written from this app's calls. It also plays the
// server side: the app's five callables, deployed in asia-northeast1, each copy one history collection of
// the in-memory Firestore from data.oldname's documents to data.newname's (same document ids and fields)
// and answer with a message string. Other names, or another region, fail as an unreachable function.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {

    private static final String DEPLOYED_REGION = "asia-northeast1";

    /** Callable name -> {top collection, sub-collection} copied from the old user id to the new one. */
    private static final Map<String, String[]> COPIES = new HashMap<>();

    static {
        COPIES.put("copyReadHistory", new String[]{"UsersHistory", "browsing_histories"});
        COPIES.put("copyUsersMovieStarHistory", new String[]{"UsersMovieHistory", "movie_stars_datas"});
        COPIES.put("copyUsersMovieHistory", new String[]{"UsersMovieHistory", "movie_complate_datas"});
        COPIES.put("copySearchHistory", new String[]{"UsersDatas", "search_histories"});
        COPIES.put("copyResumeHistory", new String[]{"UsersDatas", "resume"});
    }

    private static final Map<String, FirebaseFunctions> instances = new HashMap<>();

    private final String region;

    private FirebaseFunctions(String region) {
        this.region = region;
    }

    public static synchronized FirebaseFunctions getInstance(String region) {
        return instances.computeIfAbsent(region, FirebaseFunctions::new);
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        String[] copy = COPIES.get(name);
        if (copy == null || !DEPLOYED_REGION.equals(region)) {
            return Tasks.forException(new FirebaseException("NOT_FOUND: no function " + name + " in " + region));
        }
        Object oldName = data instanceof Map ? ((Map<?, ?>) data).get("oldname") : null;
        Object newName = data instanceof Map ? ((Map<?, ?>) data).get("newname") : null;
        if (!(oldName instanceof String) || !(newName instanceof String)
                || ((String) oldName).isEmpty() || ((String) newName).isEmpty()) {
            return Tasks.forException(new FirebaseException("INVALID_ARGUMENT: oldname and newname are required"));
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String from = copy[0] + "/" + oldName + "/" + copy[1];
        String to = copy[0] + "/" + newName + "/" + copy[1];
        int count = 0;
        try {
            WriteBatch batch = db.batch();
            for (DocumentSnapshot doc : db.collection(from).get().getResult()) {
                batch.set(db.collection(to).document(doc.getId()), doc.getData());
                count++;
            }
            batch.commit();
        } catch (IllegalArgumentException e) {
            return Tasks.forException(new FirebaseException("INVALID_ARGUMENT: " + e.getMessage()));
        }
        return Tasks.forResult(new HttpsCallableResult(from + " から " + to + " へ " + count + " 件コピーしました"));
    }
}
