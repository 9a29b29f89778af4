package com.evnemex.extensions.glide

import android.graphics.Bitmap
import android.os.AsyncTask

import androidx.documentfile.provider.DocumentFile
import androidx.work.Worker

import com.facebook.crypto.Entity

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.IOException

/**
 * This CryptoFile has the ability to write out it's video thumbnail bitmap to disk as well by
 * writing out a byte array encrypting it
 *
 */
class ThumbnailCryptoFile(vidFileName: String) : CryptoFile(String.format("%s.%s", vidFileName, "jpg"), "vid_thumbnails") {
    /**
     * Open a stream that decrypts the underlying thumbnail
     *
     * @return InputStream to the decrypted thumbnail
     * @throws IOException if it is unable to read the thumbnail from disk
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
     * Decrypting a thumbnail to a location on device is not supported
     */
    override fun decryptTo(decryptFilePath: DocumentFile, task: AsyncTask<*, *, *>?) {
        // Not used for decrypting thumbnails
        throw UnsupportedOperationException("Unsupported operation")
    }

    /**
     * Encrypt the contents of a thumbnail stream to it's designated place on disk
     */
    @Throws(IOException::class)
    override fun encrypt(data: InputStream, worker: Worker?, overwriteExisting: Boolean) {
        // The thumbnail name is the video name plus ".jpg", so each video has one thumbnail path.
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
                    // The partial thumbnail stays on disk and blocks a later encrypt of the same
                    // path unless that one overwrites.
                    throw InterruptedIOException("Async task cancelled while encrypting video thumbnail")
                }
                fos.write(written, 0, read)
            }

            // Flush the encrypted file; closing it at the end of use finishes the cipher data, so
            // the thumbnail cannot be decrypted until then.
            fos.flush()
        }
    }

    /**
     * Saves a thumbnail of the vid in the same CryptoFile
     */
    @Throws(IOException::class)
    fun saveThumbnail(vidThumbnail: Bitmap) {
        // Delete an existing file, if it exists
        if (mEncryptedFile.exists()) {
            // The old thumbnail is dropped, so saving replaces it instead of failing as encrypt
            // does without overwriteExisting.
            mEncryptedFile.delete()
        }

        // First transform the bitmap into a byte array
        val stream = ByteArrayOutputStream()
        // JPEG at quality 90; the whole compressed image is held in memory.
        vidThumbnail.compress(Bitmap.CompressFormat.JPEG, 90 /*ignored for PNG*/, stream)
        // The full byte array is encrypted in a single write below.
        val data = stream.toByteArray()

        // Create the encrypted output stream; use closes it also when the write throws
        crypto.getCipherOutputStream(
            BufferedOutputStream(FileOutputStream(mEncryptedFile)),
            Entity.create("photoguard_entity")
        ).use { fos ->
            // Write out all the bytes at once
            fos.write(data)
            // Closing at the end of use writes the final cipher data that decrypting the thumbnail
            // needs.
        }
    }
}
