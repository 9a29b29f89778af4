// Stand-in for Firebase Auth: part of the local replacement of the private cloud's server, see
// com.google.firebase.internal.LocalCloud. Sign-in takes a custom token that the verifyVerificationCode
// callable (FirebaseFunctions) handed out for an e-mail address; the token is used up. The signed-in
// user is kept per install, in the app's own shared preferences (not in the cloud folder).
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.internal.LocalCloud;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String PREFS = "local_firebase_auth";
    private static final String KEY_EMAIL = "email";

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** null when nobody is signed in on this install. */
    public FirebaseUser getCurrentUser() {
        String email = prefs().getString(KEY_EMAIL, null);
        return email == null ? null : new FirebaseUser(email);
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        String email;
        try {
            synchronized (LocalCloud.class) {
                JSONObject tokens = LocalCloud.readServer(LocalCloud.CUSTOM_TOKENS);
                email = token == null ? null : tokens.optString(token, null);
                if (email == null) {
                    // A token not on file fails the task with IllegalArgumentException here, while
                    // Firebase Auth fails it with a FirebaseAuthException.
                    return Tasks.forException(new IllegalArgumentException("The custom token is not valid"));
                }
                tokens.remove(token);
                LocalCloud.writeServer(LocalCloud.CUSTOM_TOKENS, tokens);
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        prefs().edit().putString(KEY_EMAIL, email).commit();
        return Tasks.forResult(new AuthResult());
    }

    private static SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
