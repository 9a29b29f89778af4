package com.evnemex.extensions.glide

import android.os.AsyncTask

import androidx.documentfile.provider.DocumentFile
import androidx.work.Worker

import com.facebook.crypto.Entity
import com.evnemex.EvneMexApp

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * This CryptoFile has the ability to decrypt and export its underlying vid or encrypt one that is
 * being imported by the user.
 */
class VideoCryptoFile(fileName: String) : CryptoFile(fileName, "vids") {
    /**
     * Open a stream that decrypts the underlying vid
     *
     * @return InputStream for reading the decrypted vid
     * @throws IOException if it is unable to read the vid from disk
     */
    @Throws(IOException::class)
    override fun openStream(): InputStream? {
        // Open input stream
        return crypto.getCipherInputStream(
            BufferedInputStream(FileInputStream(mEncryptedFile)),
            Entity.create("photoguard_entity")
        )
    }

    /**
     * Decrypt the vid to the target document, stopping if the async task is cancelled
     */
    @Throws(IOException::class)
    override fun decryptTo(decryptFilePath: DocumentFile, task: AsyncTask<*, *, *>?) {
        // First get a reference to the location on device to output decrypted vid
        val exporting = EvneMexApp.instance.contentResolver.openOutputStream(decryptFilePath.uri)

        // Read and write 8 KB at a time
        val bufferSize = 8192
        // Same 8 KB buffer scheme as the photo copy; only the count returned is written.
        val buffer = ByteArray(bufferSize)

        // Both streams are closed at the end of use, also when opening, a read, a write or a
        // cancel throws.
        exporting.use {
            // Get the stream to the encrypted vid
            openStream().use { watching ->
                var i: Int
                // A null stream fails here with NullPointerException rather than IOException.
                while (watching!!.read(buffer).also { i = it } != -1) {
                    // Check if the async task has been cancelled during decryption
                    if (task != null && task.isCancelled) {
                        // Cancellation is checked before each write, so the exported video may be
                        // partial.
                        throw InterruptedIOException("Async task cancelled while decrypting video")
                    }

                    // Write to the target document
                    exporting!!.write(buffer, 0, i)
                }

                // Flush the output before both streams are closed
                exporting!!.flush()
            }
        }
    }

    /**
     * Encrypt the contents of a vid stream to its designated place on disk, failing if
     * the encrypted file already exists and overwriteExisting is false.
     */
    @Throws(IOException::class)
    override fun encrypt(data: InputStream, worker: Worker?, overwriteExisting: Boolean) {
        // Without overwriteExisting an existing video makes this fail.
        if (!overwriteExisting && mEncryptedFile.exists()) {
            throw IOException(String.format("Unable to encrypt as this path is already taken: %s", mEncryptedFile.path))
        }

        // Create a new file output stream to the encrypted file; use closes it also when a read,
        // a write or a stop throws
        crypto.getCipherOutputStream(
            FileOutputStream(mEncryptedFile),
            Entity.create("photoguard_entity")
        ).use { fos ->
            // Buffer to read and write 8 KB at a time
            val written = ByteArray(8192)
            var read: Int
            // Loop while reading in 8 KB at a time, writing this output to the encrypted file
            while (data.read(written).also { read = it } != -1) {
                if (worker != null && worker.isStopped) {
                    // A worker that stops leaves a partial encrypted file, and a later call without
                    // overwriteExisting then fails on the check above.
                    throw InterruptedIOException("Async task cancelled while encrypting video")
                }
                fos.write(written, 0, read)
            }

            // Flush the encrypted file; closing it at the end of use finishes the cipher data, so
            // the file cannot be decrypted until then.
            fos.flush()
        }
    }

    /**
     * Import an existing file and encrypt its contents into its own CryptoFile, replacing any
     * existing encrypted file and stopping when the coroutine scope is no longer active.
     */
    @Throws(IOException::class)
    fun encryptFromFile(original: File?, coroutineScope: CoroutineScope) {
        // Unlike encrypt, any existing file is replaced here.
        if (mEncryptedFile.exists()) {
            mEncryptedFile.delete()
        }

        // Create a new file output stream to the encrypted file and open a stream
        // to  file on disk; use closes both also when a read, a write or a cancel throws
        crypto.getCipherOutputStream(
            FileOutputStream(mEncryptedFile),
            Entity.create("photoguard_entity")
        ).use { fos ->
            // A null file makes this constructor throw, after the encrypted file has already been
            // created empty.
            FileInputStream(original).use { fis ->
                // Buffer to read and write 8 KB at a time
                val buff = ByteArray(8192)
                var read: Int
                while (fis.read(buff).also { read = it } != -1) {
                    // ensureActive throws CancellationException, not IOException, when the scope is
                    // cancelled.
                    coroutineScope.ensureActive()
                    fos.write(buff, 0, read)
                }

                // Flush the encrypted file before the streams are closed
                fos.flush()
            }
        }
    }
}
