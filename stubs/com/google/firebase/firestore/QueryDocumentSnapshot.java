// Stand-in for Firebase Firestore's QueryDocumentSnapshot: part of the local replacement of the
// private cloud's server, see com.google.firebase.internal.LocalCloud. A document found by a query
// (so it exists).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        super(reference, fields);
    }
}
