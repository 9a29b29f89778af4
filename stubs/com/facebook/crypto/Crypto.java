// Stand-in for Facebook Conceal's Crypto, whose own cipher is native code that the Robolectric JVM
// can't load. The same work with javax.crypto, in Conceal's data layout:
// [version 1][cipher id][IV][AES-GCM ciphertext][16-byte tag], with the version, the cipher id and
// the entity's bytes as associated data.
package com.facebook.crypto;

import com.facebook.cipher.IntegrityException;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final byte VERSION = 1;

    private final KeyChain keyChain;
    private final CryptoConfig config;

    public Crypto(KeyChain keyChain, CryptoConfig config) {
        this.keyChain = keyChain;
        this.config = config;
    }

    public boolean isAvailable() {
        return true;
    }

    public OutputStream getCipherOutputStream(OutputStream out, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        byte[] iv = keyChain.getNewIV();
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        out.write(VERSION);
        out.write(config.cipherId);
        out.write(iv);
        return new CipherOutputStream(out, cipher);
    }

    public InputStream getCipherInputStream(InputStream in, Entity entity)
            throws IOException, CryptoInitializationException, KeyChainException {
        int version = in.read();
        int cipherId = in.read();
        if (version != VERSION || cipherId != config.cipherId) {
            throw new IOException("Not a ciphertext of this configuration");
        }
        byte[] iv = new byte[config.ivLength];
        int read = 0;
        while (read < iv.length) {
            int n = in.read(iv, read, iv.length - read);
            if (n < 0) throw new EOFException("Ciphertext ends in its header");
            read += n;
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv, entity);
        return new FilterInputStream(new CipherInputStream(in, cipher)) {
            // CipherInputStream reports a failed tag check as an IOException caused by AEADBadTagException
            @Override
            public int read() throws IOException {
                try {
                    return super.read();
                } catch (IOException e) {
                    throw integrity(e);
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    return super.read(b, off, len);
                } catch (IOException e) {
                    throw integrity(e);
                }
            }
        };
    }

    public byte[] encrypt(byte[] plainText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(plainText.length + 30);
        try (OutputStream out = getCipherOutputStream(bytes, entity)) {
            out.write(plainText);
        }
        return bytes.toByteArray();
    }

    public byte[] decrypt(byte[] cipherText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(cipherText.length);
        try (InputStream in = getCipherInputStream(new ByteArrayInputStream(cipherText), entity)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toByteArray();
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity)
            throws KeyChainException, CryptoInitializationException {
        byte[] key = keyChain.getCipherKey();
        if (key == null || key.length != config.keyLength) {
            throw new KeyChainException("Cipher key of the wrong length");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(config.tagLength * 8, iv));
            cipher.updateAAD(new byte[]{VERSION, config.cipherId});
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    private static IOException integrity(IOException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof AEADBadTagException) {
                return new IntegrityException("Authentication tag mismatch", e);
            }
        }
        return e;
    }
}
