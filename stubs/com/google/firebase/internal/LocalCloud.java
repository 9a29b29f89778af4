// Stand-in for the private cloud's server (Firebase isn't served here): the folder behind the Firebase
// Auth, Firestore, Storage and Functions stand-ins. Everything the server keeps lives in plain files
// under one folder, so two installs of the app (two test runs, or a data wipe) that point at the same
// folder see the same cloud. The folder is the Java system property evnemex.cloud.dir when set, else
// <app filesDir>/local_cloud. Layout:
//   firestore/<document path>.json           one document: field -> {"type", "value"}
//   storage/<object path>                    a stored file's bytes
//   storage_metadata/<object path>.json      its name, path, md5Hash and customMetadata
//   server/<name>.json                       the server's own state (USN counters, codes, secrets)
//   outbox.txt                               the e-mails the server would have sent
// Callers that read, change and write back hold the lock on LocalCloud.class.
package com.google.firebase.internal;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.Blob;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalCloud {
    public static final String DIR_PROPERTY = "evnemex.cloud.dir";
    /** Server state: custom token -> e-mail address, from verifyVerificationCode to signInWithCustomToken. */
    public static final String CUSTOM_TOKENS = "custom_tokens";

    private LocalCloud() {
    }

    public static File dir() {
        String setting = System.getProperty(DIR_PROPERTY);
        if (setting != null && !setting.isEmpty()) {
            return new File(setting);
        }
        return new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "local_cloud");
    }

    /** "/users/u1/photos/" becomes "users/u1/photos"; empty, "." and ".." segments are refused. */
    public static String normalize(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        for (String segment : trimmed.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid path: " + path);
            }
        }
        return trimmed;
    }

    /** A file under one area of the folder ("firestore", "storage", ...), at a normalized path. */
    public static File file(String area, String path) {
        return new File(new File(dir(), area), normalize(path));
    }

    public static synchronized byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static synchronized void writeBytes(File file, byte[] bytes) throws IOException {
        write(file, new ByteArrayInputStream(bytes));
    }

    /**
     * Writes through a temporary file in the same folder, so a reader never sees half a file.
     * Returns the number of bytes written.
     */
    public static synchronized long write(File file, InputStream content) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        File temporary = File.createTempFile(".write-", ".part", parent);
        try {
            long size = Files.copy(content, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return size;
        } finally {
            temporary.delete();
        }
    }

    /** The JSON object in a file, or null when there is no such file. */
    public static synchronized JSONObject readJson(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(new String(readBytes(file), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Unreadable " + file, e);
        }
    }

    public static synchronized void writeJson(File file, JSONObject json) throws IOException {
        try {
            writeBytes(file, json.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The server's own state kept under a name, e.g. "users/<uid>"; empty when nothing is kept yet. */
    public static synchronized JSONObject readServer(String name) throws IOException {
        JSONObject json = readJson(file("server", name + ".json"));
        return json != null ? json : new JSONObject();
    }

    public static synchronized void writeServer(String name, JSONObject json) throws IOException {
        writeJson(file("server", name + ".json"), json);
    }

    /** A document's fields (String, Boolean, Long, Double, Blob, Date or null), or null when absent. */
    public static synchronized Map<String, Object> readDocument(String path) throws IOException {
        JSONObject json = readJson(file("firestore", path + ".json"));
        if (json == null) {
            return null;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        try {
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                fields.put(name, decode(json.getJSONObject(name)));
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable document " + path, e);
        }
        return fields;
    }

    /** Replaces the whole document; integral numbers are kept as Long and decimals as Double. */
    public static synchronized void writeDocument(String path, Map<String, ?> fields) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> field : fields.entrySet()) {
                json.put(field.getKey(), encode(field.getValue()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        writeJson(file("firestore", path + ".json"), json);
    }

    /** The ids of the documents directly in a collection, in id order. */
    public static synchronized List<String> documentIds(String collectionPath) {
        List<String> ids = new ArrayList<>();
        File[] files = file("firestore", collectionPath).listFiles();
        if (files != null) {
            for (File child : files) {
                String name = child.getName();
                if (child.isFile() && name.endsWith(".json")) {
                    ids.add(name.substring(0, name.length() - ".json".length()));
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Appends one message to outbox.txt, as:
     * <pre>
     * To: someone@example.com
     * Subject: Your verification code
     * Date: Mon Jan 01 10:00:00 UTC 2024
     * Code: 123456
     *
     * body
     * ----
     * </pre>
     */
    public static synchronized void sendMail(String to, String subject, String code, String body) throws IOException {
        String message = "To: " + to + "\n"
                + "Subject: " + subject + "\n"
                + "Date: " + new Date() + "\n"
                + "Code: " + code + "\n"
                + "\n"
                + body + "\n"
                + "----\n";
        File outbox = new File(dir(), "outbox.txt");
        outbox.getParentFile().mkdirs();
        Files.write(outbox.toPath(), message.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static JSONObject encode(Object value) throws JSONException {
        JSONObject json = new JSONObject();
        if (value == null) {
            return json.put("type", "null");
        } else if (value instanceof String) {
            return json.put("type", "string").put("value", value);
        } else if (value instanceof Boolean) {
            return json.put("type", "boolean").put("value", value);
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return json.put("type", "long").put("value", ((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            return json.put("type", "double").put("value", String.valueOf(((Number) value).doubleValue()));
        } else if (value instanceof Date) {
            return json.put("type", "date").put("value", ((Date) value).getTime());
        } else if (value instanceof Blob) {
            return json.put("type", "blob").put("value", Base64.getEncoder().encodeToString(((Blob) value).toBytes()));
        }
        throw new IllegalArgumentException("Unsupported field value type: " + value.getClass().getName());
    }

    private static Object decode(JSONObject json) throws JSONException {
        String type = json.getString("type");
        switch (type) {
            case "null":
                return null;
            case "string":
                return json.getString("value");
            case "boolean":
                return json.getBoolean("value");
            case "long":
                return json.getLong("value");
            case "double":
                return Double.parseDouble(json.getString("value"));
            case "date":
                return new Date(json.getLong("value"));
            case "blob":
                return Blob.fromBytes(Base64.getDecoder().decode(json.getString("value")));
            default:
                throw new JSONException("Unknown field type " + type);
        }
    }
}
