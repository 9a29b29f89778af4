package com.evnemex.extensions.glide

import android.os.AsyncTask
import androidx.documentfile.provider.DocumentFile
import com.evnemex.TestVault
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.facebook.cipher.IntegrityException
import com.facebook.crypto.CryptoConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException

@RunWith(RobolectricTestRunner::class)
class PhotoCryptoFileTest {
    @get:Rule
    val vault = TestVault()

    /**
     * The expected exception is raised by the last read, after the key has been replaced.
     */
    @Test(expected = IntegrityException::class)
    fun photoReadsBackWithTheVaultKeyAndNotWithAnother() {
        val app = vault.app
        val photo = ByteArray(20000) { (it * 31).toByte() }

        PhotoCryptoFile("photo.jpg").encrypt(photo.inputStream(), null)

        val stored = File(PhotoCryptoFile("photo.jpg").getAbsolutePath()).readBytes()
        // No 64-byte run of the plaintext appears anywhere in the stored file.
        assertFalse(stored.asList().windowed(64).contains(photo.asList().subList(0, 64)))
        assertArrayEquals(photo, PhotoCryptoFile("photo.jpg").openStream().readBytes())

        app.setFileEncryptionKey(EncryptedKeyPayload(ByteArray(32), CryptoConfig.KEY_256))
        PhotoCryptoFile("photo.jpg").openStream().readBytes()
    }

    /** Descriptors this process holds open on each of the files. */
    private fun handlesOn(vararg paths: String): Int {
        val files = paths.map { File(it).canonicalPath }
        // Counts descriptors whose link resolves to one of the files; runCatching skips a
        // descriptor that closes or cannot be resolved mid-scan.
        return File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath in files }.getOrDefault(false) }
    }

    /** A source that gives one buffer and then fails, as a gallery file that goes away. */
    private fun failingSource() = object : InputStream() {
        var given = false
        override fun read(): Int = throw IOException("source gone")
        // The first bulk read reports a full buffer, so writing starts before the failure.
        override fun read(b: ByteArray, off: Int, len: Int): Int = if (given) throw IOException("source gone") else len.also { given = true }
    }

    private fun cancelledTask() = object : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? = null
    }.apply { cancel(false) }

    @Test
    fun thumbnailAndVideoEncryptThatFailsLeavesNoFileOpen() {
        for (file in listOf(ThumbnailCryptoFile("clip.mp4"), VideoCryptoFile("clip.mp4"))) {
            assertThrows(IOException::class.java) { file.encrypt(failingSource(), null) }
            // The class name in the message tells which file type kept a handle open.
            assertEquals(file.javaClass.simpleName, 0, handlesOn(file.getAbsolutePath()))
        }
    }

    @Test
    fun cancelledPhotoAndVideoExportLeavesNoFileOpen() {
        for (file in listOf(PhotoCryptoFile("photo.jpg"), VideoCryptoFile("clip.mp4"))) {
            file.encrypt(ByteArray(20000).inputStream(), null)
            val target = File(vault.app.cacheDir, "exported_" + file.getName())
            assertThrows(InterruptedIOException::class.java) { file.decryptTo(DocumentFile.fromFile(target), cancelledTask()) }
            // Both the export target and the encrypted source must be closed after the
            // cancellation.
            assertEquals(file.javaClass.simpleName, 0, handlesOn(target.path, file.getAbsolutePath()))
        }
    }
}
