/*
 * Writes Glide's transformed bitmaps to disk encrypted with Conceal. encode builds a Crypto from
 * the app's file-encryption key chain, wraps a buffered file stream in a cipher stream under a
 * fixed entity name, and passes it to encodeTo. encodeTo compresses the bitmap into that stream
 * and closes it. The format comes from the request's COMPRESSION_FORMAT option, or else from
 * whether the bitmap has alpha. EncryptedBitmapDecoder reads these files back using the same
 * entity name.
 */
package com.evnemex.extensions.glide;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.os.TraceCompat;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.util.LogTime;
import com.bumptech.glide.util.Util;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.evnemex.EvneMexApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ConcealBitmapEncoder implements ResourceEncoder<Bitmap> {
    private static final String TAG = "ConcealFileEncoder";


    /**
     * Returns true once compress and the first close have both finished without an IOException,
     * and false otherwise. The stream is closed on every path. The close in finally also runs
     * after a successful close, and any error it raises is dropped.
     */
    private boolean encodeTo(Resource<Bitmap> fileResource, OutputStream stream, Options options) {
        boolean rep = false;
        Bitmap data = fileResource.get();
        Bitmap.CompressFormat format = getCompressFormat(data, options);

        // endSection is in the outer finally, so the trace section stays balanced even if compress
        // throws an unchecked exception.
        TraceCompat.beginSection("encode: [" + data.getWidth() + "x" + data.getHeight() + "] " + format);
        try {
            long start = LogTime.getLogTime();
            // options.get returns the option's default value when the request did not set a
            // quality.
            int quality = options.get(BitmapEncoder.COMPRESSION_QUALITY);
            try {
                data.compress(format, quality, stream);
                stream.close();
                rep = true;
            } catch (IOException e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Failed to encode Bitmap", e);
                }
                rep = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(
                        TAG,
                        "Compressed with type: "
                                + format
                                + " of size "
                                + Util.getBitmapByteSize(data)
                                + " in "
                                + LogTime.getElapsedMillis(start)
                                + ", options format: "
                                + options.get(BitmapEncoder.COMPRESSION_FORMAT)
                                + ", hasAlpha: "
                                + data.hasAlpha());
            }
        } finally {
            TraceCompat.endSection();
        }
        return rep;
    }

    /**
     * An explicit format option always wins. Otherwise a bitmap with alpha becomes PNG, which
     * keeps its transparency, and an opaque bitmap becomes JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat(Bitmap bitmap, Options options) {
        Bitmap.CompressFormat format = options.get(BitmapEncoder.COMPRESSION_FORMAT);
        if (format != null) {
            return format;
        } else if (bitmap.hasAlpha()) {
            return Bitmap.CompressFormat.PNG;
        } else {
            return Bitmap.CompressFormat.JPEG;
        }
    }

    @Override
    public EncodeStrategy getEncodeStrategy(Options options) {
        // TRANSFORMED tells Glide to store the decoded, resized and transformed bitmap, not the
        // source data.
        return EncodeStrategy.TRANSFORMED;
    }

    @Override
    public boolean encode(Resource<Bitmap> data, File file, Options options) {
        // A new Crypto is built on every encode. The value returned by getFileEncryptionKey(true)
        // serves as the key chain.
        Crypto crypto =
                AndroidConceal.get().createDefaultCrypto(
                        EvneMexApp.Companion.getInstance().getFileEncryptionKey(true));
        // Unavailable native crypto is thrown as an unchecked exception instead of returning
        // false, so it passes out of Glide's encode call.
        if (!crypto.isAvailable())
            throw new RuntimeException("Crypto is not Available");
        OutputStream fileStream = null;
        try {
            fileStream = new BufferedOutputStream(new FileOutputStream(file));
            // The entity name is bound into the ciphertext, so decryption must use the same name;
            // EncryptedBitmapDecoder passes the identical string.
            OutputStream encrStream = crypto.getCipherOutputStream(
                    fileStream,
                    Entity.create("photoguard_entity"));
            // From here encodeTo owns the cipher stream and is responsible for closing it.
            return encodeTo(data, encrStream, options);
        } catch (IOException  | CryptoInitializationException | KeyChainException e) {
            Log.e(TAG, "Failed during encoding", e);
            // The cipher stream was never built, so the file stream it would have closed is closed
            // here.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after one of the caught exceptions, because a successful path returns from
        // inside the try.
        return false;
    }
}
