// Stand-in for Firebase Firestore's DocumentReference: part of the local replacement of the private
// cloud's server, see com.google.firebase.internal.LocalCloud. Reads and writes complete at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.LocalCloud;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = LocalCloud.normalize(path);
        if (this.path.split("/").length % 2 != 0) {
            throw new IllegalArgumentException("Not a document path (odd number of segments): " + path);
        }
    }

    public String getPath() {
        return path;
    }

    public Task<DocumentSnapshot> get() {
        try {
            return Tasks.forResult(new DocumentSnapshot(this, LocalCloud.readDocument(path)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Replaces the whole document with the fields of a Map. */
    public Task<Void> set(Object data) {
        // Only a Map is stored here, while Firestore also maps the fields of a custom object.
        if (!(data instanceof Map)) {
            return Tasks.forException(new IllegalArgumentException("Only a Map of fields can be stored"));
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<?, ?> field : ((Map<?, ?>) data).entrySet()) {
            fields.put(String.valueOf(field.getKey()), field.getValue());
        }
        try {
            LocalCloud.writeDocument(path, fields);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
