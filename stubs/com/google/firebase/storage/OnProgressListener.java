// Stand-in for Firebase Storage's OnProgressListener: part of the local replacement of the private
// cloud's server, see com.google.firebase.internal.LocalCloud. Told how far a transfer has come.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
