/*
 * Holds the fixed names and locations the app uses on storage: public folders in external storage
 * and under DCIM, a hidden marker file, database paths and a few constant strings. The directory
 * fields are computed once, when the object first loads, while the database paths are rebuilt on
 * every read.
 */
package com.evnemex.utils

import android.os.Environment
import com.evnemex.EvneMexApp
import java.io.File
import java.nio.charset.StandardCharsets

object AppStorage {
    @JvmField
    val publicDirectory = File(Environment.getExternalStorageDirectory(), String.format("%s Public", getAppName()))
    @JvmField
    val dcimPublicDirectory = File(File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).absolutePath, String.format("%s Public", getAppName()))
    @JvmField
    val publicDirName = publicDirectory.name
    /**
     * The leading dot follows the Unix hidden-file convention, and each call creates a new File.
     */
    fun getEncryptedMarkerFile() = File(Environment.getExternalStorageDirectory(), String.format(".%s_encrypted_DoNotDelete", getFileNamePrefix()))

    private val databaseName = String.format("%s_db", getFileNamePrefix())
    private val secondDatabaseName = String.format("%s_db_2", getFileNamePrefix())
    val databasePath get() = EvneMexApp.getInstance().encryptedMarkerFile.absolutePath + "/" + databaseName
    val secondDatabasePath get() = EvneMexApp.getInstance().encryptedMarkerFile.absolutePath + "/" + secondDatabaseName
    fun getKeyBytes() = "REPLACE_WITH_32_BYTE_SECRET_KEY_".toByteArray(StandardCharsets.US_ASCII)

    fun getAppName(): String = "Calculator"

    fun getFileNamePrefix(): String = "calculator"

    fun getPolicyUrl(): String = "https://www.vendor.example/products/secret-calculator-vault/policy/"
}
