package com.evnemex.extensions.crypto;

import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A Conceal key chain whose cipher key is derived from a password and a salt with PBKDF2, so the
 * same password and salt always give the same key. Without a salt set, a random one is made when
 * the key is derived; getSalt() then hands it out for storing.
 *
 * The vault recovery key is built the same way: the part the server keeps (the token typed in as
 * "RK-XXXX-XXXX-XXXX") is the password, the random bytes kept on the device are the salt.
 */
public class CryptoKeyBuilder implements KeyChain {
    /**
     * ITERATIONS, SALT_LENGTH and ALGORITHM are part of every derived key: changing one means keys
     * derived before no longer match the same password and salt.
     */
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 10000;
    private static final int SALT_LENGTH = 16;
    private static final String RECOVERY_KEY_PREFIX = "RK-";

    private final CryptoConfig config;
    private final SecureRandom random = new SecureRandom();
    private String password;
    private byte[] salt;
    private byte[] key;

    public CryptoKeyBuilder(CryptoConfig config) {
        this.config = config;
    }

    public void setPassword(String password) {
        this.password = password;
        // A new password drops the cached key, so the next getCipherKey derives again.
        this.key = null;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
        // A new salt drops the cached key too.
        this.key = null;
    }

    /** The recovery key as the user types it: the server's token, with or without its "RK-". */
    public void setRecoveryKey(String recoveryKey) {
        String token = recoveryKey.trim();
        // The prefix match ignores case, and only one leading prefix is removed; the dashes stay
        // in the password. For example, " rk-K7QZ-M2XD-9RTA " gives "K7QZ-M2XD-9RTA".
        if (token.regionMatches(true, 0, RECOVERY_KEY_PREFIX, 0, RECOVERY_KEY_PREFIX.length())) {
            token = token.substring(RECOVERY_KEY_PREFIX.length());
        }
        setPassword(token);
    }

    public byte[] getSalt() {
        return salt;
    }

    public void deriveKey() {
        if (password == null) {
            throw new IllegalStateException("No password to derive the key from");
        }
        // The random salt stays in the field. The caller must read getSalt() after deriving and
        // store it, or the key can never be made again.
        if (salt == null) {
            salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
        }
        // The length is in bits: config.keyLength bytes times 8, e.g. 32 bytes gives 256.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, config.keyLength * 8);
        try {
            key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        } finally {
            // Wipes the spec's copy of the password even when derivation fails; the String field
            // keeps it.
            spec.clearPassword();
        }
    }

    @Override
    public byte[] getCipherKey() {
        // Derived on first use, then cached until a setter or destroyKeys clears it.
        if (key == null) {
            deriveKey();
        }
        return key;
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        throw new KeyChainException("AES-GCM needs no MAC key");
    }

    @Override
    public byte[] getNewIV() {
        // A fresh random IV of config.ivLength bytes for every encryption.
        byte[] iv = new byte[config.ivLength];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public void destroyKeys() {
        // Only the key is wiped; the password and salt stay, so a later getCipherKey derives it
        // again.
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }
}
