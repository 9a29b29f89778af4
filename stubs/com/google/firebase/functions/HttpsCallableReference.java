// Stand-in for Firebase Functions' HttpsCallableReference: part of the local replacement of the
// private cloud's server, see com.google.firebase.internal.LocalCloud. Runs the callable at once; any
// failure that isn't a FirebaseFunctionsException becomes one with the code INTERNAL.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    /** data is a Map of the callable's arguments, or null. */
    public Task<HttpsCallableResult> call(Object data) {
        // The task here is complete on return; Firebase's completes later.
        try {
            return Tasks.forResult(new HttpsCallableResult(functions.run(name, data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        } catch (Exception e) {
            return Tasks.forException(new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, e));
        }
    }
}
