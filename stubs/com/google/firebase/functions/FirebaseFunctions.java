// Stand-in for Firebase Functions: part of the local replacement of the private cloud's server, see
// com.google.firebase.internal.LocalCloud. The private cloud's callables, by name, working on the
// cloud folder; the caller is the user signed in on this install (FirebaseAuth). E-mails go to the
// folder's outbox.txt (LocalCloud.sendMail), with the code or key on a line "Code: ...".
//   getServerUSN                   -> the user's USN counter (Long)
//   handleUSN {doc_url[, is_delete]} -> counter + 1, written as USN into the document at doc_url
//                                     (created if absent) with is_delete (dropped when not deleting);
//                                     answers the new USN (Long)
//   sendVerificationCodeToEmail {email}         mails a new 6-digit code for that address
//   verifyVerificationCode {verification_code}  answers a custom token (String) for the address the
//                                               code was sent to, for FirebaseAuth.signInWithCustomToken
//   createVaultRecoveryKey {partial_password}   keeps it for the user
//   sendVaultRecoveryEmail                      mails the kept partial password to the user
//   sendAlbumRecoveryKeyToEmail                 mails a new 4-character album recovery key
//   verifyAlbumRecoveryKey {album_verification_code}  succeeds once if it matches the last key mailed
// Callables for a user fail with UNAUTHENTICATED when nobody is signed in; a wrong code or missing
// argument fails with INVALID_ARGUMENT, an unknown callable with NOT_FOUND.
package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctionsException.Code;
import com.google.firebase.internal.LocalCloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    private static final String VERIFICATION_CODES = "verification_codes"; // e-mail -> code
    private static final String KEY_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    /**
     * The callable runs in this process on the cloud folder; Firebase calls a deployed function
     * over HTTPS.
     */
    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Object run(String name, Object data) throws FirebaseFunctionsException, IOException, JSONException {
        // Data that is not a Map counts as no arguments here; Firebase passes any encodable data
        // on to the function.
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        synchronized (LocalCloud.class) {
            switch (name) {
                case "getServerUSN":
                    return userState(signedIn()).optLong("usn", 0);
                case "handleUSN":
                    return handleUsn(signedIn(), argument(args, "doc_url"), Boolean.TRUE.equals(args.get("is_delete")));
                case "sendVerificationCodeToEmail":
                    sendVerificationCode(argument(args, "email").trim());
                    return null;
                case "verifyVerificationCode":
                    return verifyVerificationCode(argument(args, "verification_code").trim());
                case "createVaultRecoveryKey": {
                    FirebaseUser user = signedIn();
                    writeUserState(user, userState(user).put("partial_password", argument(args, "partial_password")));
                    return null;
                }
                case "sendVaultRecoveryEmail": {
                    FirebaseUser user = signedIn();
                    String partialPassword = userState(user).optString("partial_password", null);
                    if (partialPassword == null) {
                        throw new FirebaseFunctionsException("No vault recovery key was made for this account", Code.NOT_FOUND, null);
                    }
                    LocalCloud.sendMail(user.getEmail(), "Your vault recovery key", partialPassword,
                            "Enter this recovery key in the app to unlock your vault.");
                    return null;
                }
                case "sendAlbumRecoveryKeyToEmail": {
                    FirebaseUser user = signedIn();
                    StringBuilder key = new StringBuilder();
                    for (int i = 0; i < 4; i++) {
                        key.append(KEY_CHARACTERS.charAt(random.nextInt(KEY_CHARACTERS.length())));
                    }
                    writeUserState(user, userState(user).put("album_recovery_key", key.toString()));
                    LocalCloud.sendMail(user.getEmail(), "Your album recovery key", key.toString(),
                            "Enter this recovery key in the app to unlock your album.");
                    return null;
                }
                case "verifyAlbumRecoveryKey": {
                    FirebaseUser user = signedIn();
                    JSONObject state = userState(user);
                    String key = state.optString("album_recovery_key", null);
                    if (key == null || !key.equalsIgnoreCase(argument(args, "album_verification_code").trim())) {
                        throw new FirebaseFunctionsException("The recovery key is not valid", Code.INVALID_ARGUMENT, null);
                    }
                    state.remove("album_recovery_key");
                    writeUserState(user, state);
                    return null;
                }
                default:
                    throw new FirebaseFunctionsException("No callable named " + name, Code.NOT_FOUND, null);
            }
        }
    }

    private Long handleUsn(FirebaseUser user, String docUrl, boolean isDelete)
            throws FirebaseFunctionsException, IOException, JSONException {
        String path;
        try {
            path = FirebaseFirestore.getInstance().document(docUrl).getPath();
        } catch (IllegalArgumentException e) {
            throw new FirebaseFunctionsException("doc_url is not a document path: " + docUrl, Code.INVALID_ARGUMENT, e);
        }
        JSONObject state = userState(user);
        long usn = state.optLong("usn", 0) + 1;
        writeUserState(user, state.put("usn", usn));
        Map<String, Object> document = LocalCloud.readDocument(path);
        if (document == null) {
            document = new LinkedHashMap<>();
        }
        document.put("USN", usn);
        if (isDelete) {
            document.put("is_delete", true);
        } else {
            document.remove("is_delete");
        }
        LocalCloud.writeDocument(path, document);
        return usn;
    }

    private void sendVerificationCode(String email) throws FirebaseFunctionsException, IOException, JSONException {
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new FirebaseFunctionsException("The e-mail address is not valid", Code.INVALID_ARGUMENT, null);
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        JSONObject codes = LocalCloud.readServer(VERIFICATION_CODES);
        LocalCloud.writeServer(VERIFICATION_CODES, codes.put(email, code));
        LocalCloud.sendMail(email, "Your verification code", code,
                "Enter this code in the app to sign in to your private cloud.");
    }

    private String verifyVerificationCode(String code) throws FirebaseFunctionsException, IOException, JSONException {
        JSONObject codes = LocalCloud.readServer(VERIFICATION_CODES);
        for (Iterator<String> emails = codes.keys(); emails.hasNext(); ) {
            String email = emails.next();
            if (codes.getString(email).equals(code)) {
                codes.remove(email);
                LocalCloud.writeServer(VERIFICATION_CODES, codes);
                String token = UUID.randomUUID().toString();
                JSONObject tokens = LocalCloud.readServer(LocalCloud.CUSTOM_TOKENS);
                LocalCloud.writeServer(LocalCloud.CUSTOM_TOKENS, tokens.put(token, email));
                return token;
            }
        }
        throw new FirebaseFunctionsException("The verification code is not valid", Code.INVALID_ARGUMENT, null);
    }

    private static FirebaseUser signedIn() throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new FirebaseFunctionsException("Sign in first", Code.UNAUTHENTICATED, null);
        }
        return user;
    }

    private static String argument(Map<?, ?> args, String key) throws FirebaseFunctionsException {
        Object value = args.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new FirebaseFunctionsException("Missing argument " + key, Code.INVALID_ARGUMENT, null);
        }
        return (String) value;
    }

    private static JSONObject userState(FirebaseUser user) throws IOException {
        return LocalCloud.readServer("users/" + user.getUid());
    }

    private static void writeUserState(FirebaseUser user, JSONObject state) throws IOException {
        LocalCloud.writeServer("users/" + user.getUid(), state);
    }
}
