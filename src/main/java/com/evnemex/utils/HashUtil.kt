package com.evnemex.utils

/**
 * Hash of the file encryption key as stored under "hashed_files_encryption_key": the same SHA-256
 * that the unlock compares it with (AppUtils.sha256).
 */
object HashUtil {
    /**
     * Must stay the same hash as the unlock's, or every stored hash stops matching its key.
     */
    @JvmStatic
    fun hash(base: ByteArray): ByteArray = AppUtils.sha256(base)
}
