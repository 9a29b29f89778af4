// Stand-in for esafirm image picker's ImagePicker: instead of its own gallery screen it hands on to
// the system's picker (ACTION_GET_CONTENT for images, and videos when asked, several at once) and
// turns the URIs that come back into picked media items. Settings that only shape the real picker's
// screen (camera button, folder mode, thumbnail loader) are kept but change nothing here.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.features.imageloader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import vault.core.media.model.MediaItem;
import vault.core.media.model.MediaType;

public class ImagePicker {
    /** Request code of the pick; {@link #shouldHandle} answers for it. */
    public static final int RC_IMAGE_PICKER = 553;

    // for getImages, which gets only the result intent
    private static Context appContext;

    private final Fragment fragment;
    private boolean showCamera = true;
    private boolean folderMode = false;
    private boolean includeVideo = false;
    private ImageLoader imageLoader;
    private String toolbarFolderTitle;

    private ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    public static ImagePicker create(Fragment fragment) {
        appContext = fragment.requireContext().getApplicationContext();
        return new ImagePicker(fragment);
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }

    /** Lets videos be picked as well as images. */
    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    public ImagePicker imageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /** Title of the pick screen (passed to the system picker as its title). */
    public ImagePicker toolbarFolderTitle(String title) {
        this.toolbarFolderTitle = title;
        return this;
    }

    /** Starts the system picker from the fragment, for result {@link #RC_IMAGE_PICKER}. */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (includeVideo) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType("image/*");
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (toolbarFolderTitle != null) intent.putExtra(Intent.EXTRA_TITLE, toolbarFolderTitle);
        fragment.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, @Nullable Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked items of a pick result (its data URI and clip data), described from the content resolver. */
    public static ArrayList<MediaItem> getImages(@Nullable Intent data) {
        ArrayList<MediaItem> items = new ArrayList<>();
        if (data == null) return items;
        Set<Uri> uris = new LinkedHashSet<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
            }
        }
        if (data.getData() != null) uris.add(data.getData());
        for (Uri uri : uris) items.add(describe(uri));
        return items;
    }

    private static MediaItem describe(Uri uri) {
        long id = -1;
        String displayName = null;
        String path = null;
        String bucket = null;
        String mimeType = null;
        long date = 0;
        ContentResolver resolver = appContext != null ? appContext.getContentResolver() : null;
        if (resolver != null) {
            // All columns: providers differ (media store, documents), so each is read only if present.
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    id = getLong(cursor, MediaStore.MediaColumns._ID, -1);
                    displayName = getString(cursor, OpenableColumns.DISPLAY_NAME);
                    path = getString(cursor, MediaStore.MediaColumns.DATA);
                    bucket = getString(cursor, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                    mimeType = getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
                    date = getLong(cursor, MediaStore.MediaColumns.DATE_TAKEN, 0);
                    if (date <= 0) date = getLong(cursor, MediaStore.MediaColumns.DATE_MODIFIED, 0) * 1000;
                    if (date <= 0) date = getLong(cursor, "last_modified", 0); // documents, in ms
                }
            } catch (RuntimeException e) {
                // a provider that answers no query: the item is described from its URI alone
            }
            if (mimeType == null) mimeType = resolver.getType(uri);
        }
        if (path == null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) path = uri.getPath();
        if (displayName == null) displayName = path != null ? new File(path).getName() : uri.getLastPathSegment();
        if (bucket == null && path != null && new File(path).getParentFile() != null) {
            bucket = new File(path).getParentFile().getName();
        }
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (date <= 0) date = System.currentTimeMillis();
        MediaType type = mimeType != null && mimeType.startsWith("video") ? MediaType.VIDEO : MediaType.IMAGE;
        return new MediaItem(id, displayName, path, bucket, mimeType, uri, type, date);
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    private static long getLong(Cursor cursor, String column, long fallback) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : fallback;
    }
}
