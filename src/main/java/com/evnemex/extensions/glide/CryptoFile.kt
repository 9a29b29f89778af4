package com.evnemex.extensions.glide

import android.os.AsyncTask

import androidx.documentfile.provider.DocumentFile
import androidx.work.Worker

import com.bumptech.glide.load.Key
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.crypto.Crypto
import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.security.MessageDigest

/**
 * The common functions and abstract calls for any encrypted file that can be loaded with Glide or used to
 * persist the underlying photo/video that it encrypts
 */
abstract class CryptoFile : Key {
    /**
     * Base constructor that resolves the file inside its folder, creating the folder if needed
     * @param fileName Name of the file that it will operate on
     * @param mMediaFolder Sub path into the private app directory where the file lives
     */
    constructor(fileName: String, mMediaFolder: String) {
        // The folder is created as a side effect of building any CryptoFile, even one that is only
        // read or deleted.
        mEncryptedFile = createFile(fileName, mMediaFolder)
        this.mediaFolder = mMediaFolder
        // Length and modified time are read once here, so the key does not follow later writes; a
        // file missing at this point gives length 0 and time 0, e.g. "a.jpg@0@0".
        this.cacheKey = mEncryptedFile.name + "@" + mEncryptedFile.length() + "@" + mEncryptedFile.lastModified()
    }

    /**
     * Build the path of a file inside the given sub folder of the encrypted marker directory
     *
     * @param path Name of the file inside the folder
     */
    private fun createFile(path: String, folderName: String): File {
        // Use our dir provider to get the encrypted marker folder
        val dir = File(EvneMexApp.instance.encryptedMarkerFile, folderName)
        // Ensure the folder is created
        dir.mkdirs()
        // Add our new file name to this path
        return File(dir, path)
    }

    /**
     * The next three methods are to support loading the resource into Glide
     */
    // cache key built from the file name, length and last modified time
    private val cacheKey: String

    /**
     * Add the cache key of this object to the disk cache digest
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Encode the cache key as UTF-8
        try {
            // The disk cache entry follows name, length and time, so rewriting a file yields a new
            // entry only when a new object is built.
            messageDigest.update(cacheKey.toByteArray(charset("UTF-8")))
        } catch (exception: UnsupportedEncodingException) {
            // The failure is only recorded and the digest is left without this key.
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    /**
     * Kept so rename places the new name in the same sub folder.
     */
    private val mediaFolder: String

    /**
     * Path to the file on the device
     */
    protected var mEncryptedFile: File

    /**
     * Delete the underlying file
     */
    fun delete(): Boolean {
        return mEncryptedFile.delete()
    }

    /**
     * Two CryptoFiles are equal if the cache keys are the same
     */
    override fun equals(other: Any?): Boolean {
        // Any two CryptoFile subclasses compare by cache key alone, whatever their folder.
        if (other !is CryptoFile) {
            return false
        }
        return cacheKey == other.cacheKey
    }

    /**
     * File exists on the local device
     */
    fun exists(): Boolean {
        return mEncryptedFile.exists()
    }

    /**
     * Use the hashcode of the cachekey for obtaining the hashcode of the object
     */
    override fun hashCode(): Int {
        // Derived from the same key as equals, so equal objects share a hash code.
        return cacheKey.hashCode()
    }

    /**
     * Get the file name
     *
     * @return File name of the underlying encrypted photo
     */
    fun getName(): String {
        return mEncryptedFile.name
    }

    /**
     * Get the absolute path to the encrypted file
     *
     * @return Absolute path to the underlying encrypted photo
     */
    fun getAbsolutePath(): String {
        return mEncryptedFile.absolutePath
    }

    /**
     * Get the file length
     *
     * @return Length of the encrypted file
     */
    fun getLength(): Long {
        return mEncryptedFile.length()
    }

    /**
     * Open a stream that decrypts the underlying file
     *
     * @return An InputStream to the decrypted file
     * @throws IOException        if it is unable to read the file from disk
     */
    @Throws(IOException::class)
    abstract fun openStream(): InputStream?

    /**
     * Open an encrypted file stream and decrypt it to the target document
     */
    @Throws(IOException::class, KeyChainException::class, CryptoInitializationException::class)
    abstract fun decryptTo(decryptFilePath: DocumentFile, task: AsyncTask<*, *, *>?)

    /**
     * Encrypt the contents of a stream into the encrypted file.
     *
     * @param data InputStream of the media to create the encrypted file
     * @throws IOException        If an error occurs while trying to read the original data
     */
    @Throws(IOException::class)
    abstract fun encrypt(data: InputStream, worker: Worker?, overwriteExisting: Boolean = false)

    /**
     * Get a reference to the facebook library object that houses the error and
     * file encrypting/decrypting.
     *
     * @return Library object
     */
    protected val crypto: Crypto
        /**
         * A new Crypto object is built on every access, using the file encryption key of the app.
         */
        protected get() {
            // Encrypting files with Facebook Conceal
            val crypto = AndroidConceal.get().createDefaultCrypto(EvneMexApp.instance.getFileEncryptionKey(true))

            // Check if Crypto is available
            if (!crypto.isAvailable) {
                // Thrown unchecked, so callers declaring only IOException still see this failure.
                throw RuntimeException("Crypto is not Available")
            }
            return crypto
        }

    /**
     * @param newName New file name of existing encrypted file
     *
     * @return True if the file was renamed
     */
    fun rename(newName: String): Boolean {
        // Stays in the same media folder; mEncryptedFile still points to the old path afterwards,
        // and the cache key is unchanged.
        return mEncryptedFile.renameTo(createFile(newName, mediaFolder))
    }
}
