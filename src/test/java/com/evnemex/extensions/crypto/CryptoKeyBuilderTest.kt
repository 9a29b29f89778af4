package com.evnemex.extensions.crypto

import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.crypto.CryptoConfig
import com.facebook.crypto.Entity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CryptoKeyBuilderTest {

    /**
     * A null salt makes a new salt, which is then readable from the builder.
     */
    private fun derive(pin: String, salt: ByteArray?) = CryptoKeyBuilder(CryptoConfig.KEY_256).apply {
        setPassword(pin)
        setSalt(salt)
        deriveKey()
    }

    @Test
    fun samePinAndSaltGiveTheSameKeyAnotherPinAnother() {
        // first PIN: a salt is made, and the file key is stored encrypted under the derived key
        val setup = derive("1234", null)
        val fileKey = ByteArray(32) { it.toByte() }
        val stored = AndroidConceal.get().createDefaultCrypto(setup).encrypt(fileKey, Entity.create("files_enc_key_256"))

        // Deriving again from the same PIN and the stored salt gives the same key, so the stored
        // file key can be opened.
        val unlock = derive("1234", setup.salt)
        assertArrayEquals(setup.cipherKey, unlock.cipherKey)
        assertArrayEquals(fileKey, AndroidConceal.get().createDefaultCrypto(unlock).decrypt(stored, Entity.create("files_enc_key_256")))
        // A PIN one digit off with the same salt gives a different key.
        assertFalse(setup.cipherKey.contentEquals(derive("1235", setup.salt).cipherKey))
    }
}
