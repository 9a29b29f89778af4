// Stand-in for Firebase Firestore's CollectionReference: part of the local replacement of the private
// cloud's server, see com.google.firebase.internal.LocalCloud. Queried as a whole, it holds all its
// documents.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path);
        if (collectionPath.split("/").length % 2 != 1) {
            throw new IllegalArgumentException("Not a collection path (even number of segments): " + path);
        }
    }

    public DocumentReference document(String id) {
        return new DocumentReference(collectionPath + "/" + id);
    }
}
