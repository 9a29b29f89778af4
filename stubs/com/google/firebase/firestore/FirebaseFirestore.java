// Stand-in for Firebase Firestore: part of the local replacement of the private cloud's server, see
// com.google.firebase.internal.LocalCloud. Documents are JSON files in the cloud folder.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** A document path has an even number of segments: "users/{uid}/albums/{id}". */
    public DocumentReference document(String path) {
        return new DocumentReference(path);
    }

    /** A collection path has an odd number of segments: "users/{uid}/albums". */
    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
