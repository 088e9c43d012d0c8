// Stand-in for Firebase Functions' HttpsCallableResult, written from this app's calls: the value a
// callable answered with.
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
