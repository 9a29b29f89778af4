// Stand-in for Firebase Functions' HttpsCallableResult: part of the local replacement of the private
// cloud's server, see com.google.firebase.internal.LocalCloud. What a callable answered (null for
// callables that answer nothing).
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
