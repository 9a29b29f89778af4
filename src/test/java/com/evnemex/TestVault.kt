package com.evnemex

import android.database.sqlite.SQLiteDatabase
import com.evnemex.data.AppDatabase
import com.evnemex.extensions.crypto.EncryptedKeyPayload
import com.evnemex.utils.AppStorage
import com.facebook.crypto.CryptoConfig
import org.junit.rules.ExternalResource
import java.io.File
import java.security.SecureRandom

/**
 * An open vault for a test: a file key in memory and a fresh database file.
 */
class TestVault : ExternalResource() {
    val app: EvneMexApp get() = EvneMexApp.instance

    override fun before() {
        // The database instance is dropped before its file is deleted, so the next getInstance
        // creates a new file.
        AppDatabase.clear()
        SQLiteDatabase.deleteDatabase(File(AppStorage.databasePath))
        // A random key for each test; its 32 bytes match KEY_256.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        app.setFileEncryptionKey(EncryptedKeyPayload(key, CryptoConfig.KEY_256))
    }

    /**
     * Runs database work the way the app does, off the main thread (which is the thread Robolectric
     * tests run on, and where Room refuses queries).
     */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // join waits for the thread, so result is set before it is read, and an exception is
        // rethrown on the caller.
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /** The default albums are added off-thread once the new database file is created. */
    fun awaitAlbums(count: Int, database: AppDatabase = AppDatabase.getInstance(app)): AppDatabase = offMain {
        repeat(1000) {
            // The check is >= because the albums may already exist. After 1000 tries (about 10 s)
            // the database is returned anyway.
            database.query("SELECT COUNT(*) FROM Albums", null).use { if (it.moveToFirst() && it.getInt(0) >= count) return@offMain database }
            Thread.sleep(10)
        }
        database
    }
}
