// Stand-in for Firebase Firestore's Blob: part of the local replacement of the private cloud's server,
// see com.google.firebase.internal.LocalCloud. Bytes kept in a document field.
package com.google.firebase.firestore;

public class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes);
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
