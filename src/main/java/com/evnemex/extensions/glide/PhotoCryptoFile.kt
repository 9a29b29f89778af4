package com.evnemex.extensions.glide

import android.os.AsyncTask

import androidx.documentfile.provider.DocumentFile
import androidx.work.Worker

import com.facebook.crypto.Entity
import com.evnemex.EvneMexApp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.IOException

/**
 * This CryptoFile has the ability to decrypt it's underlying photo or to encrypt one that is being
 * imported.
 */
class PhotoCryptoFile(fileName: String) : CryptoFile(fileName, "pics") {
    /**
     * Open a stream that decrypts the underlying photo
     *
     * @return A new cipher InputStream to the underlying file
     * @throws IOException if it is unable to openInputStream on the file from disk
     */
    @Throws(IOException::class)
    override fun openStream(): InputStream {
        // Open input stream
        return crypto.getCipherInputStream(
            BufferedInputStream(FileInputStream(mEncryptedFile)),
            Entity.create("photoguard_entity")
        )
    }

    /**
     * Open an encrypted photo file stream and decrypt it to the target document
     */
    @Throws(IOException::class)
    override fun decryptTo(decryptFilePath: DocumentFile, task: AsyncTask<*, *, *>?) {
        // First get a reference to the location on device to output decrypted photo
        val exporting = EvneMexApp.instance.contentResolver.openOutputStream(decryptFilePath.uri)

        // Read and write 8 KB at a time
        val bufferSize = 8192
        // One buffer is reused for every read, and only the count returned is written.
        val buffer = ByteArray(bufferSize)

        // Both streams are closed at the end of use, also when opening, a read, a write or a
        // cancel throws.
        exporting.use {
            // Get the stream to the encrypted photo
            openStream().use { watching ->
                var i: Int
                // Stops only at end of stream; a read of zero bytes loops again.
                while (watching.read(buffer).also { i = it } != -1) {
                    // Check if the async task has been cancelled during decryption
                    if (task != null && task.isCancelled) {
                        // Cancellation is checked after a read and before its write, so the target
                        // may hold a partial copy.
                        throw InterruptedIOException("Async task cancelled while decrypting photo")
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
     * Encrypt the contents of a camera photo to it's designated place on disk
     */
    @Throws(IOException::class)
    override fun encrypt(data: InputStream, worker: Worker?, overwriteExisting: Boolean) {
        // Without overwriteExisting an existing file is refused.
        if (!overwriteExisting && mEncryptedFile.exists()) {
            // Refusing here leaves the existing encrypted file untouched.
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
                    // Thrown after the cipher stream is open, so a partial encrypted file stays on
                    // disk.
                    throw InterruptedIOException("Async task cancelled while encrypting photo")
                }
                fos.write(written, 0, read)
            }

            // Flush the encrypted file; closing the cipher stream at the end of use writes the
            // final cipher data, so a file not closed cannot be decrypted.
            fos.flush()
        }
    }

    /**
     * Write out an entire byte array of data to disk.
     */
    @Throws(IOException::class)
    fun writeBytes(data: ByteArray?) {
        // Delete an existing file, if it exists
        if (mEncryptedFile.exists()) {
            // The result of delete is ignored; opening the output stream truncates the file in any
            // case.
            mEncryptedFile.delete()
        }

        // Create the encrypted output stream; use closes it also when the write throws
        crypto.getCipherOutputStream(
            BufferedOutputStream(FileOutputStream(mEncryptedFile)),
            Entity.create("photoguard_entity")
        ).use { fos ->
            // Write out all the bytes at once
            fos.write(data)
            // The bytes are encrypted in one write, so the whole photo must fit in memory.
        }
    }
}
