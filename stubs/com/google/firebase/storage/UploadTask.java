// Stand-in for Firebase Storage's UploadTask: part of the local replacement of the private cloud's
// server, see com.google.firebase.internal.LocalCloud. The task of StorageReference.putFile.
package com.google.firebase.storage;

import android.net.Uri;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask() {
    }

    public static class TaskSnapshot {
        private final Uri uploadSessionUri;
        private final long bytesTransferred;
        private final long totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(Uri uploadSessionUri, long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            this.uploadSessionUri = uploadSessionUri;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** The stored file's metadata once the upload is done. */
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
