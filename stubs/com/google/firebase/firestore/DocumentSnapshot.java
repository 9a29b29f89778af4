// Stand-in for Firebase Firestore's DocumentSnapshot: part of the local replacement of the private
// cloud's server, see com.google.firebase.internal.LocalCloud. The fields of one document as read.
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> fields;

    /** fields is null when the document doesn't exist. */
    DocumentSnapshot(DocumentReference reference, Map<String, Object> fields) {
        this.reference = reference;
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }

    public String getId() {
        String path = reference.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean contains(String field) {
        return fields != null && fields.containsKey(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public Blob getBlob(String field) {
        return (Blob) get(field);
    }

    /**
     * One flat key here; Firestore reads a dotted name like "a.b" as a nested path.
     */
    Object get(String field) {
        return fields == null ? null : fields.get(field);
    }
}
