// Stand-in for Firebase Storage: part of the local replacement of the private cloud's server, see
// com.google.firebase.internal.LocalCloud. Stored files are plain files in the cloud folder.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** A stored file's place, e.g. "users/{uid}/photos/{name}". */
    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }
}
