package com.evnemex.utils

import java.security.SecureRandom

object CryptoUtils {
    private const val TOKEN_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    /**
     * Random groups of upper-case letters and digits (none that read alike, such as O and 0),
     * e.g. randomToken("-", 3, 4) gives "K7QZ-M2XD-9RTA".
     */
    @JvmStatic
    fun randomToken(separator: String, groups: Int, groupLength: Int): String =
        (1..groups).joinToString(separator) {
            (1..groupLength).map { TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)] }.joinToString("")
        }

    /**
     * The hash an album password is stored and checked under (SHA-256 of its UTF-8 bytes).
     */
    @JvmStatic
    fun deriveKey(password: String): ByteArray = AppUtils.sha256(password.toByteArray(Charsets.UTF_8))
}
