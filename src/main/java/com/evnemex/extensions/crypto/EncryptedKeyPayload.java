package com.evnemex.extensions.crypto;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A Conceal key chain over a key already at hand: the vault's file encryption key, held in memory
 * while the vault is open.
 */
public class EncryptedKeyPayload implements KeyChain {
    private final CryptoConfig config;
    private final SecureRandom random = new SecureRandom();
    private final byte[] key;

    public EncryptedKeyPayload(byte[] key, CryptoConfig config) {
        // The array is kept as passed, with no copy, so the caller's array and this chain share
        // the same bytes.
        this.key = key;
        this.config = config;
    }

    @Override
    public byte[] getCipherKey() {
        return key;
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        throw new KeyChainException("AES-GCM needs no MAC key");
    }

    @Override
    public byte[] getNewIV() {
        byte[] iv = new byte[config.ivLength];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public void destroyKeys() {
        // Zeroes that shared array in place; the key cannot be recovered from this chain
        // afterwards.
        Arrays.fill(key, (byte) 0);
    }
}
