package com.evnemex.extensions.glide

import com.evnemex.TestVault
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.CryptoConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoCryptoFileTest {
    @get:Rule
    val vault = TestVault()


    @Test(expected = IntegrityException::class)
    fun photoReadsBackWithTheVaultKeyAndNotWithAnother() {
        val app = vault.app
        val photo = ByteArray(20000) { (it * 31).toByte() }

        PhotoCryptoFile("photo.jpg").encrypt(photo.inputStream(), null)

        val stored = File(PhotoCryptoFile("photo.jpg").getAbsolutePath()).readBytes()
        assertFalse(stored.asList().windowed(64).contains(photo.asList().subList(0, 64)))
        assertArrayEquals(photo, PhotoCryptoFile("photo.jpg").openStream().readBytes())

        app.setFileEncryptionKey(EncryptedKeyPayload(ByteArray(32), CryptoConfig.KEY_256))
        PhotoCryptoFile("photo.jpg").openStream().readBytes()
    }
}
