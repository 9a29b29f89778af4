// Stand-in for Firebase Storage's StorageReference: part of the local replacement of the private
// cloud's server, see com.google.firebase.internal.LocalCloud. One stored file: its bytes under
// storage/<path> in the cloud folder, its metadata under storage_metadata/<path>.json. Each
// operation is done before its task is returned.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.internal.LocalCloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = LocalCloud.normalize(path);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public Task<StorageMetadata> getMetadata() {
        try {
            return Tasks.forResult(readMetadata());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Copies the stored file to destination, making its folder if needed. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            File folder = destination.getAbsoluteFile().getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            long size;
            synchronized (LocalCloud.class) {
                readMetadata();
                Files.copy(LocalCloud.file("storage", path).toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                size = destination.length();
            }
            task.succeed(new FileDownloadTask.TaskSnapshot(size, size));
        } catch (Exception e) {
            task.fail(e);
        }
        return task;
    }

    /**
     * Stores the content that uri names (read through the app's ContentResolver) with the custom
     * metadata given, replacing any earlier file at this path.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata, Uri existingUploadUri) {
        UploadTask task = new UploadTask();
        try {
            Map<String, String> custom = new LinkedHashMap<>();
            if (metadata != null) {
                for (Map.Entry<String, String> entry : metadata.customMetadata.entrySet()) {
                    if (entry.getValue() != null) {
                        custom.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            StorageMetadata stored;
            long size;
            synchronized (LocalCloud.class) {
                try (InputStream in = FirebaseApp.getInstance().getApplicationContext()
                        .getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        throw new FileNotFoundException("Cannot open " + uri);
                    }
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    size = LocalCloud.write(LocalCloud.file("storage", path), new DigestInputStream(in, md5));
                    stored = new StorageMetadata(getName(), path,
                            Base64.getEncoder().encodeToString(md5.digest()), custom);
                }
                writeMetadata(stored);
            }
            // This session URI is made up here and only echoed back when passed in; it resumes
            // nothing, unlike a real upload session.
            Uri session = existingUploadUri != null ? existingUploadUri
                    : Uri.parse("local-cloud://upload/" + Uri.encode(path) + "?upload_id=" + UUID.randomUUID());
            task.succeed(new UploadTask.TaskSnapshot(session, size, size, stored));
        } catch (Exception e) {
            task.fail(e);
        }
        return task;
    }

    /** Sets the custom metadata keys given (a null value removes the key); the others stay. */
    public Task<StorageMetadata> updateMetadata(StorageMetadata changes) {
        try {
            synchronized (LocalCloud.class) {
                StorageMetadata current = readMetadata();
                Map<String, String> custom = new LinkedHashMap<>(current.customMetadata);
                for (Map.Entry<String, String> entry : changes.customMetadata.entrySet()) {
                    if (entry.getValue() == null) {
                        custom.remove(entry.getKey());
                    } else {
                        custom.put(entry.getKey(), entry.getValue());
                    }
                }
                StorageMetadata updated = new StorageMetadata(current.name, current.path, current.md5Hash, custom);
                writeMetadata(updated);
                return Tasks.forResult(updated);
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> delete() {
        synchronized (LocalCloud.class) {
            File content = LocalCloud.file("storage", path);
            if (!content.isFile()) {
                return Tasks.forException(notFound());
            }
            content.delete();
            LocalCloud.file("storage_metadata", path + ".json").delete();
            return Tasks.forResult(null);
        }
    }

    private StorageMetadata readMetadata() throws IOException {
        JSONObject json = LocalCloud.readJson(LocalCloud.file("storage_metadata", path + ".json"));
        if (json == null) {
            throw notFound();
        }
        try {
            Map<String, String> custom = new LinkedHashMap<>();
            JSONObject customJson = json.getJSONObject("customMetadata");
            for (Iterator<String> keys = customJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                custom.put(key, customJson.getString(key));
            }
            return new StorageMetadata(json.getString("name"), json.getString("path"), json.getString("md5Hash"), custom);
        } catch (JSONException e) {
            throw new IOException("Unreadable metadata of " + path, e);
        }
    }

    private void writeMetadata(StorageMetadata metadata) throws IOException {
        try {
            JSONObject json = new JSONObject()
                    .put("name", metadata.name)
                    .put("path", metadata.path)
                    .put("md5Hash", metadata.md5Hash)
                    .put("customMetadata", new JSONObject(metadata.customMetadata));
            LocalCloud.writeJson(LocalCloud.file("storage_metadata", path + ".json"), json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Real Firebase Storage reports a missing object as a StorageException with
     * ERROR_OBJECT_NOT_FOUND, but this stub gives a FileNotFoundException, so checks of that error
     * code never match.
     */
    private FileNotFoundException notFound() {
        return new FileNotFoundException("Object does not exist at location: " + path);
    }
}
