// Stand-in for Firebase Storage's StorageMetadata: part of the local replacement of the private
// cloud's server, see com.google.firebase.internal.LocalCloud. A stored file's name, path, MD5 (Base64
// of the MD5 digest, as Firebase gives it) and custom String metadata; the Builder makes the changes
// to store (a null value removes the key in updateMetadata).
package com.google.firebase.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StorageMetadata {
    final String name;
    final String path;
    final String md5Hash;
    final Map<String, String> customMetadata;

    StorageMetadata(String name, String path, String md5Hash, Map<String, String> customMetadata) {
        this.name = name;
        this.path = path;
        this.md5Hash = md5Hash;
        this.customMetadata = Collections.unmodifiableMap(new LinkedHashMap<>(customMetadata));
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public String getCustomMetadata(String key) {
        return customMetadata.get(key);
    }

    public Set<String> getCustomMetadataKeys() {
        return customMetadata.keySet();
    }

    public static class Builder {
        private final Map<String, String> customMetadata = new LinkedHashMap<>();

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(null, null, null, customMetadata);
        }
    }
}
