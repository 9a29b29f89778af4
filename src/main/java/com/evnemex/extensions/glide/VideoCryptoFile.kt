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

        // Get the stream to the encrypted vid
        val watching = openStream()
        var i: Int
        // A null stream fails here with NullPointerException rather than IOException.
        while (watching!!.read(buffer).also { i = it } != -1) {
            // Check if the async task has been cancelled during decryption
            if (task != null && task.isCancelled) {
                // Cancellation is checked before each write, so the exported video may be partial.
                throw InterruptedIOException("Async task cancelled while decrypting video")
            }

            // Write to the target document
            exporting!!.write(buffer, 0, i)
        }

        // Close the output and input streams
        exporting!!.flush()
        // The streams are closed only when the loop ends normally.
        exporting.close()
        watching.close()
    }

    /**
     * Encrypt the contents of a vid stream to its designated place on disk, failing if
     * the encrypted file already exists.
     */
    @Throws(IOException::class)
    override fun encrypt(data: InputStream, worker: Worker?, overwriteExisting: Boolean) {
        // overwriteExisting is ignored here, so an existing video always makes this fail.
        if (mEncryptedFile.exists()) {
            throw IOException(String.format("Unable to encrypt as this path is already taken: %s", mEncryptedFile.path))
        }

        // Create a new file output stream to the encrypted file
        val fos = crypto.getCipherOutputStream(
            FileOutputStream(mEncryptedFile),
            Entity.create("photoguard_entity")
        )

        // Buffer to read and write 8 KB at a time
        val written = ByteArray(8192)
        var read: Int
        // Loop while reading in 8 KB at a time, writing this output to the encrypted file
        while (data.read(written).also { read = it } != -1) {
            if (worker != null && worker.isStopped) {
                // A worker that stops leaves a partial encrypted file, and a later call then fails
                // on the check above.
                throw InterruptedIOException("Async task cancelled while encrypting video")
            }
            fos.write(written, 0, read)
        }

        // Flush the encrypted file and close the output stream
        fos.flush()
        // Closing finishes the cipher data, so the file cannot be decrypted until this runs.
        fos.close()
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
        // to  file on disk
        val fos = crypto.getCipherOutputStream(
            FileOutputStream(mEncryptedFile),
            Entity.create("photoguard_entity")
        )
        // A null file makes this constructor throw, after the encrypted file has already been
        // created empty.
        val fis = FileInputStream(original)

        // Buffer to read and write 8 KB at a time
        val buff = ByteArray(8192)
        var read: Int
        while (fis.read(buff).also { read = it } != -1) {
            // ensureActive throws CancellationException, not IOException, when the scope is
            // cancelled.
            coroutineScope.ensureActive()
            fos.write(buff, 0, read)
        }

        // Flush the encrypted file and close the streams
        fos.flush()
        fos.close()
        // The input is closed last and is left open if the loop throws.
        fis.close()
    }
}
