/*
 * Decodes Conceal-encrypted streams into bitmaps. It checks the first two header bytes, rewinds,
 * wraps the source in a cipher stream under the entity name the encoder uses, and passes the
 * plaintext to Glide's standard stream decoder. Picker requests opt out through handles.
 */
package com.evnemex.extensions.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.EvneMexApp;
import com.evnemex.extensions.ImagePickerLoader;

import java.io.IOException;
import java.io.InputStream;

public class EncryptedBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {

    /**
     * Glide's standard stream decoder, built on a Downsampler that uses the app's display metrics,
     * Glide's bitmap and array pools, and the registered header parsers. It scales the decrypted
     * bytes to the requested size.
     */
    private StreamBitmapDecoder streamDecoder;
    public EncryptedBitmapDecoder(Glide glide) {
        Downsampler downsampler = new Downsampler(glide.getRegistry().getImageHeaderParsers(), EvneMexApp.Companion.getInstance().getResources().getDisplayMetrics(), glide.getBitmapPool(), glide.getArrayPool());
        streamDecoder = new StreamBitmapDecoder(downsampler, glide.getArrayPool());
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        Crypto crypto =
                AndroidConceal.get().createDefaultCrypto(
                        EvneMexApp.Companion.getInstance().getFileEncryptionKey(true));
        if (!crypto.isAvailable())
            throw new RuntimeException("Crypto is not Available");
        // Accepts only a first byte of 1 followed by the KEY_256 cipher id, matching the header
        // Conceal writes; anything else is rejected as unencrypted. reset() rewinds so the cipher
        // stream reads these header bytes as well. The source must therefore support mark and
        // reset, with the mark at its start.
        if (source.read() != 1 || source.read() != CryptoConfig.KEY_256.cipherId) {
            throw new RuntimeException("File is not encrypted (this should happen only when there's a new file)");
        } else {
            source.reset();
        }
        try {
            InputStream stream = crypto.getCipherInputStream(
                    source,
                    com.facebook.crypto.Entity.create("photoguard_entity"));
            return streamDecoder.decode(stream, width, height, options);
        } catch (CryptoInitializationException | KeyChainException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        // Returns false for requests with pickerLoadOption set to true, so gallery thumbnails go
        // to other decoders. Every other stream is claimed here.
        return !options.get(ImagePickerLoader.pickerLoadOption);
    }

}
