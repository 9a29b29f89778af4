// Stand-in for Firebase Auth's AuthResult: part of the local replacement of the private cloud's
// server, see com.google.firebase.internal.LocalCloud. The result of a sign-in; the app reads nothing
// from it, the signed-in user is FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
